/*
 * Turns Retrofit failures into user-visible messages. For a NETWORK failure it checks
 * connectivity. If the device is connected or connecting, it picks the no-response message,
 * otherwise the network message. It shows that text as a long toast posted through the given
 * Handler. Every other failure gets the unknown-server-error text with no toast. In both cases the
 * text is wrapped in the returned Exception, which Retrofit passes to the call's failure callback.
 */
package mobi.evraren.err.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import ee.err.raadio4.R;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

public class NetworkErrorHandler implements ErrorHandler {
    private final Context context;
    private final Handler handler;

    public NetworkErrorHandler(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public Throwable handleError(RetrofitError retrofitError) {
        String toastMessage = null;
        // A null error or kind skips straight to the unknown-server-error message.
        if (retrofitError != null && retrofitError.getKind() != null) {
            if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                toastMessage = connectivityManager != null &&
                        connectivityManager.getActiveNetworkInfo() != null &&
                        connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()
                        ? context.getString(R.string.toast_error_no_response)
                        : context.getString(R.string.toast_error_network);
            }
        }

        // Only messages set for NETWORK failures get here as non-empty, so only they are toasted.
        if (TextUtils.isEmpty(toastMessage)) {
            toastMessage = context.getString(R.string.toast_error_unknown_server_error);
        } else {
            final String text = toastMessage;
            // Posting to the handler makes Toast run on the handler's thread rather than on the
            // thread where Retrofit reports the error.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                }
            });
        }

        // Replaces the original RetrofitError, so callbacks see only the message, not the kind or
        // response.
        return new Exception(toastMessage);
    }
}
