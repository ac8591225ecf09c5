/*
 * Stand-in for woyou.aidlservice.jiuiv5.ICallback, the result callback of the Sunmi printer-service
 * AIDL (a device vendor's interface that no package registry serves). Only the members SunmiPrinter
 * implements; like IWoyouService it works within one process and has no transaction codes.
 */
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICallback extends IInterface {

    void onRunResult(boolean isSuccess) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    void onRaiseException(int code, String msg) throws RemoteException;

    void onPrintResult(int code, String msg) throws RemoteException;

    abstract class Stub extends Binder implements ICallback {
        static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.ICallback";

        public Stub() { attachInterface(this, DESCRIPTOR); }

        @Override public IBinder asBinder() { return this; }
    }
}
