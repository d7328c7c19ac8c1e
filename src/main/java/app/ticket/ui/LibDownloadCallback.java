/*
 * Handles the server reply to the request that PairingFragment sends for dialog event 1. Both the
 * error and success callbacks hide the loading view first. A JSON reply whose code is 201 moves on
 * to a ConcertEndFragment for the fragment's flow. Any other code, a parse failure or an error
 * callback shows the server-error toast.
 */
package app.ticket.ui;

import android.view.View;

import com.raltebex.txtapp.R;

import org.json.JSONObject;

import app.util.DensityUtils;
import app.fragment.FragmentNavigator;
import app.network.RequestCallback;

public class LibDownloadCallback implements RequestCallback {
   public final PairingFragment fragment;


   public LibDownloadCallback(PairingFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onError(int code, String data) {
      this.fragment.hideLoading();
      DensityUtils.showToast(this.fragment.getActivity(), R.string.alertdialog_server_errorcode_message);
   }

   @Override
   public void onSuccess(String response) {
      this.fragment.hideLoading();
      // A null response only hides the loading view, and no toast is shown.
      if(response != null) {
         try {
            JSONObject obj = new JSONObject(response);
            int code = obj.getInt("code");
            if(code == 201) {
               FragmentNavigator.replaceFragment((View)null, this.fragment, new ConcertEndFragment(this.fragment.flow), true);
            } else {
               DensityUtils.showToast(this.fragment.getActivity(), R.string.alertdialog_server_errorcode_message);
            }
         } catch (Exception e) {
            e.printStackTrace();
            DensityUtils.showToast(this.fragment.getActivity(), R.string.alertdialog_server_errorcode_message);
         }

      }
   }
}
