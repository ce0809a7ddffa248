package mobi.evraren.err.model.event;

/**
 * A drawer item was chosen: 1 live radio, 2 schedule, 3 podcasts, 4 player, 5 settings.
 */
public class DrawerMenuEvent {

    /**
     * Any int is accepted here, including values outside the five listed.
     */
    private final int menuItem;

    public DrawerMenuEvent(int menuItem) {
        this.menuItem = menuItem;
    }

    public int getMenuItem() {
        return menuItem;
    }
}
