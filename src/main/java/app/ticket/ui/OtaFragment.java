/*
 * Lets the user pick a file from the public Downloads directory and send it to the BLE stick held
 * by BleManager. Mode 1 sends firmware from files ending ".bin", and any other mode sends a
 * library from files ending ".lib". On setup the fragment registers its listeners on the
 * BleManager singleton, takes BleManager's stick as deviceConnection, requests the device version
 * into firmwareText, and lists files once read-storage permission allows. Tapping a file asks for
 * confirmation, reads the whole file into memory and calls writeFirmware or writeLibrary. Progress
 * and the final outcome then arrive on otaListener or libraryListener. onDestroyView clears the
 * three listener fields it set on BleManager.
 */
package app.ticket.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bluetooth.model.BleDevice;
import app.bluetooth.model.ScanException;
import app.ble.BleManager;
import app.firmware.update.PopupAlertDialog;
import app.util.DensityUtils;

import com.raltebex.txtapp.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class OtaFragment extends BaseFragment {
    public ListView listView;
    public TextView firmwareText;
    public ProgressBar progressBar;
    public FileListAdapter fileAdapter;
    /**
     * Filled by loadFiles. A list position is used directly as an index into this list, both by
     * the adapter and by the click handler.
     */
    public ArrayList<File> files = new ArrayList<>();
    /**
     * Taken from BleManager's stick in onActivityCreated. When it is null or disconnected, setup
     * returns early and no files are loaded.
     */
    public BleDevice deviceConnection;

    /**
     * Callbacks switch to the UI thread before touching views. Results 0 and 1 both end the
     * transfer, hiding loading and showing a message. Result 2 updates progress from
     * device.transfer.progress. Other values are ignored.
     */
    public BleManager.ResultListener otaListener = new BleManager.ResultListener() {
        @Override
        public void onFirmwareResult(final BleDevice device, final int result) {
            switch (result) {
                case 0:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            DensityUtils.showMessage(getContext(), "펌웨어 전송을 실패하였습니다.");
                        }
                    });
                    break;
                case 1:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            DensityUtils.showMessage(getContext(), "펌웨어 전송을 성공하였습니다.");
                        }
                    });
                    break;
                case 2:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(device.transfer.progress);
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Handles library transfers the same way otaListener handles firmware. Types 0 and 1 hide
     * loading and show a failure or success message. Type 2 copies device.transfer.progress to the
     * progress bar. Other types and every onStatus call do nothing.
     */
    public BleManager.StatusListener libraryListener = new BleManager.StatusListener() {
        @Override
        public void onStatus(int result) {
        }

        @Override
        public void onLibraryResult(final BleDevice device, final int type) {
            switch (type) {
                case 0:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            DensityUtils.showMessage(getContext(), "라이브러리 전송을 실패하였습니다.");
                        }
                    });
                    break;
                case 1:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            DensityUtils.showMessage(getContext(), "라이브러리 전송을 성공하였습니다.");
                        }
                    });
                    break;
                case 2:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(device.transfer.progress);
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Any value other than 1 is treated as library mode for the title, the file suffix and the
     * write call.
     */
    public int mode = 0;   //0 : library test  1 : ota

    /**
     * Passed to checkPermission and matched again in onRequestPermissionsResult, so both places
     * must use this same constant.
     */
    final static int REQUEST_READ_STORAGE = 50001;

    public OtaFragment(int mode) {
        super();
        this.mode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_ota, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(mode == 1 ? "OTA TEST" : "LIBRARY TEST");
        setBackButtonVisible(true);
        listView = getView().findViewById(R.id.listview);
        firmwareText = getView().findViewById(R.id.tv_firmware);
        progressBar = getView().findViewById(R.id.progressOta);
        fileAdapter = new FileListAdapter();
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Context context = getContext();
                // Concatenating the File uses its toString, so the question shows the full path,
                // while the list rows show only the name.
                String message = files.get(position) + " 파일을 전송하시겠습니까?";
                String button1String = "예";
                String button2String = "아니오";

                DialogInterface.OnClickListener button1Listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        File selectedfile = files.get(position);
                        // The connection is checked again at confirm time, because setup checked
                        // it only once when the screen opened.
                        if (!deviceConnection.isConnected()) {
                            DensityUtils.showMessage(getContext(), "응원봉 연결이 끊겼습니다.");
                            return;
                        }
                        showLoading();
                        byte[] buffer = null;
                        //Read File Data
                        // The whole file goes into one buffer sized from available(). A read
                        // failure ends the loading with its reason before anything is sent.
                        try (InputStream inputStream = new FileInputStream(selectedfile)) {
                            int size = inputStream.available();
                            buffer = new byte[size];
                            inputStream.read(buffer);
                        } catch (IOException e) {
                            e.printStackTrace();
                            hideLoading();
                            DensityUtils.showMessage(getContext(), e.getMessage());
                            return;
                        }

                        try {
                            // Outcome and progress arrive later through otaListener or
                            // libraryListener. A ScanException ends the loading with its reason.
                            if (mode == 1) {
                                deviceConnection.writeFirmware(buffer);
                            } else {
                                deviceConnection.writeLibrary(buffer);
                            }
                        } catch (ScanException e) {
                            e.printStackTrace();
                            hideLoading();
                            DensityUtils.showMessage(getContext(), e.getMessage());
                        }
                    }
                };

                DialogInterface.OnClickListener button2Listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                // If building the dialog throws, the exception is only printed, no dialog appears
                // and nothing is sent.
                try {
                    PopupAlertDialog alert = DensityUtils.createDialog(context);
                    alert.messageView.setText(message);
                    alert.setConfirmButtonText(button1String, button1Listener);
                    alert.setCancelButton(button2String, button2Listener);
                    alert.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // These assignments replace whatever listeners BleManager held, so transfer results from
        // this point reach this fragment.
        BleManager.getInstance().resultListener = otaListener;
        BleManager.getInstance().statusListener = libraryListener;
        deviceConnection = BleManager.getInstance().stick;
        // Without a registered stick, a dialog is shown whose confirm calls getParentFragmentManager().popBackStack(). Without a
        // connection, only a message is shown. Either way the version request and file loading are
        // skipped.
        if (deviceConnection == null) {
            Context context = getContext();
            String message = "응원봉이 등록되어 있지 않습니다.";
            DialogInterface.OnClickListener button1Listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    getParentFragmentManager().popBackStack();
                }
            };
            try {
                PopupAlertDialog alert = DensityUtils.createDialog(context);
                alert.messageView.setText(message);
                alert.setConfirmButton(R.string.confirm, button1Listener);
                alert.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        } else if (!deviceConnection.isConnected()) {
            DensityUtils.showMessage(getContext(), "응원봉 연결이 끊겼습니다.");
            return;
        }

        BleManager manager = BleManager.getInstance();
        // The version reply may arrive off the UI thread, so the text is set through
        // runOnUiThread.
        BleManager.ResponseListener cb = new BleManager.ResponseListener() {
            @Override
            public void onResponse(final String s) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        firmwareText.setText(s);
                    }
                });
            }
        };
        BleDevice device = manager.stick;
        if (device != null) {
            // The callback is set before requestVersion is called, so a reply to this request
            // reaches cb.
            manager.responseCallback = cb;
            device.requestVersion();
        }

        // When checkPermission returns false, loading waits for onRequestPermissionsResult with
        // REQUEST_READ_STORAGE.
        if (DensityUtils.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_READ_STORAGE)) {
            loadFiles();
        }

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(getContext())
                .setCurrentScreen(getActivity(), "devmode_ota", null);
    }

    /**
     * Lists the Downloads directory, keeping names that end with the suffix for the current mode.
     * In mode 1, "fw.bin" is kept but "fw.lib" and "fw.BIN" are not, because endsWith is
     * case-sensitive. A missing directory returns before the adapter is notified.
     */
    public final void loadFiles() {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!path.exists()) {
            return;
        }

        File[] filesInPath = path.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String type = mode == 1 ? ".bin" : ".lib";
                return name.endsWith(type);
            }
        });
        // listFiles returns null when the directory cannot be read
        if (filesInPath != null) {
            for (File f : filesInPath)
                files.add(f);
        }
        // The adapter is notified so the ListView re-reads files after the additions.
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Each row shows only the file name. Item ids equal positions, which are indices into files.
     */
    public class FileListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            if (files == null)
                return null;
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_liblist, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(files.get(position).getName());
            return convertView;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the listener and callback fields assigned in onActivityCreated, including
        // responseCallback, which was set before the version request.
        BleManager.getInstance().statusListener = null;
        BleManager.getInstance().resultListener = null;
        BleManager.getInstance().responseCallback = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_READ_STORAGE) {
            // Only the first permission and result are checked. A denial, or an interrupted request
            // with empty arrays, calls getParentFragmentManager().popBackStack() instead of loading.
            if (permissions.length > 0 && permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                loadFiles();
            else getParentFragmentManager().popBackStack();
        }
    }

}
