/*
 * Groups Android runtime permissions and checks or requests them through EasyPermissions. Each
 * request carries a rationale shown to the user and a request code that the result callbacks
 * receive back. The Bluetooth groups depend on SDK level: from Android 12 they hold fine location
 * plus BLUETOOTH_SCAN, BLUETOOTH_CONNECT and BLUETOOTH_ADVERTISE, and below it the old BLUETOOTH
 * permission plus fine location. The scan group also adds CAMERA. The Activity request variants
 * build their rationale from the permissions still missing, while the Fragment variants use fixed
 * text.
 */
package com.norlevo.childhealth.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionUtil {
    /**
     * Request codes echoed back with permission results; the Bluetooth search and scan requests
     * use the literal codes 102 and 103.
     */
    private  static  final  int RC_RECORD_PERM = 104;
    private  static  final  int RC_CAMERA_PERM = 106;
    private  static  final  int RC_PUSH_PERM = 101;

    public  static  final String[] RECORD_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO
    };

    public  static  final String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA
    };


    public  static  final String[] READ_AND_WTIRE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    public  static  final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Example: on API 31 the caller gets four permissions, on API 30 two; a new array is built on
     * each call.
     */
    public static String[] getBluetoothSearchPermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE
            };
        }
        return new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
    }

    public static String[] getBluetoothScanPermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            return new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
            };
        }
        return new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
    }

    public  static  final String[] PUSH_PERMISSIONS = {
            Manifest.permission.POST_NOTIFICATIONS,
    };

    public  static  boolean hasRecordPermission(Activity context){
        return EasyPermissions.hasPermissions(context,RECORD_PERMISSIONS);
    }

    public  static  void  requestRecordPermission(Activity context){
        // The rationale says recording access is needed to measure environment volume while
        // recording and so improve recording quality.
        EasyPermissions.requestPermissions(context, "需要录音权限检测录音时的环境音量，提高录音质量", RC_RECORD_PERM,RECORD_PERMISSIONS);
    }

    public  static  void  requestRecordPermission(Fragment context){
        EasyPermissions.requestPermissions(context, "需要录音权限检测录音时的环境音量，提高录音质量", RC_RECORD_PERM,RECORD_PERMISSIONS);
    }

    public  static  boolean hasCameraPermission(Context context){
        return EasyPermissions.hasPermissions(context,CAMERA_PERMISSIONS);
    }

    public  static  void  requestCameraPermission(Activity context){
        EasyPermissions.requestPermissions(context, "扫码需要相机权限", RC_CAMERA_PERM,CAMERA_PERMISSIONS);
    }

    public  static  void  requestCameraPermission(Fragment context){
        EasyPermissions.requestPermissions(context, "扫码需要相机权限", RC_CAMERA_PERM,CAMERA_PERMISSIONS);
    }

    public static  boolean hasBluetoothSearchPermission(Context context){
        return  EasyPermissions.hasPermissions(context,getBluetoothSearchPermission());
    }

    /**
     * Only a missing location grant adds text, so with location granted the rationale is empty,
     * yet the whole group is still requested. The system prompts only for the permissions not yet
     * granted.
     */
    public static  void requestBluetoothSearchPermission(Activity context){
        StringBuilder s = new StringBuilder();
        if(!EasyPermissions.hasPermissions(context,LOCATION_PERMISSIONS)){
            s.append("需要定位权限：用于发现和配对听诊器;");
        }
        EasyPermissions.requestPermissions(context,s.toString() , 102,getBluetoothSearchPermission());
    }

    public static  void requestBluetoothSearchPermission(Fragment context){
        // Unlike the Activity variant, uses one fixed rationale asking for permission to connect
        // the stethoscope.
        EasyPermissions.requestPermissions(context, "需要权限连接听诊器", 102,getBluetoothSearchPermission());
    }

    public static  boolean hasBluetoothScanPermission(Context context){
        return  EasyPermissions.hasPermissions(context,getBluetoothScanPermission());
    }

    /**
     * Builds the rationale from up to two lines: camera access for scanning the stethoscope QR
     * code, ended by a newline, and location for discovering and pairing it. With both granted,
     * the text is empty.
     */
    public static  void requestBluetoothScanPermission(Activity context){
        StringBuilder s = new StringBuilder();
        if(!EasyPermissions.hasPermissions(context,CAMERA_PERMISSIONS)){
            s.append("需要相机权限：用与扫描听诊器二维码;\n");
        }
        if(!EasyPermissions.hasPermissions(context,LOCATION_PERMISSIONS)){
            s.append("需要定位权限：用于发现和配对听诊器;");
        }
        EasyPermissions.requestPermissions(context,s.toString() , 103,getBluetoothScanPermission());
    }

    public static  void requestBluetoothScanPermission(Fragment context){
        EasyPermissions.requestPermissions(context, "需要权限连接听诊器", 103,getBluetoothScanPermission());
    }

    public static  boolean hasLocationPermission(Context context){
        return  EasyPermissions.hasPermissions(context,LOCATION_PERMISSIONS);
    }

    public static  boolean hasPushPermission(Activity context){
        return  EasyPermissions.hasPermissions(context,PUSH_PERMISSIONS);
    }

    public  static  void  requestPushPermission(Activity context){
        // Requests notification posting with a rationale about receiving the latest messages,
        // using code 101.
        EasyPermissions.requestPermissions(context, "需要推送权限，获取最新消息", RC_PUSH_PERM, PUSH_PERMISSIONS);
    }


}
