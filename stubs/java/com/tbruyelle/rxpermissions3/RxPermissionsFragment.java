// Part of the RxPermissions stand-in (com.tbruyelle.rxpermissions3): a fragment without a view that
// asks for permissions on behalf of its activity and passes the answers to the waiting emitter.
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.core.ObservableEmitter;

public class RxPermissionsFragment extends Fragment {

    private final Map<Integer, String[]> asked = new HashMap<>();
    private final Map<Integer, ObservableEmitter<Permission>> emitters = new HashMap<>();
    private int nextRequestCode = 1;

    void request(String[] permissions, ObservableEmitter<Permission> emitter) {
        int requestCode = nextRequestCode++;
        asked.put(requestCode, permissions);
        emitters.put(requestCode, emitter);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String[] requested = asked.remove(requestCode);
        ObservableEmitter<Permission> emitter = emitters.remove(requestCode);
        if (emitter == null) {
            return;
        }
        // An interrupted request comes back without answers: those permissions count as denied.
        for (int i = 0; i < requested.length; i++) {
            boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            emitter.onNext(new Permission(requested[i], granted, shouldShowRequestPermissionRationale(requested[i])));
        }
        emitter.onComplete();
    }
}
