/*
 * Stand-in for woyou.aidlservice.jiuiv5.IWoyouService, the printer-service AIDL interface that
 * Sunmi devices ship with their built-in printer. It is a device vendor's interface that no package
 * registry serves, so this file declares only the members SunmiPrinter calls, written from those
 * calls. It carries no binder transaction codes: Stub.asInterface hands back a service living in
 * the same process (found through queryLocalInterface, as a test binds it) and null for any other
 * binder, which SunmiPrinter treats as "no Sunmi service".
 */
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {

    void printerInit(ICallback callback) throws RemoteException;

    /** 0 left, 1 centre, 2 right. */
    void setAlignment(int alignment, ICallback callback) throws RemoteException;

    void printText(String text, ICallback callback) throws RemoteException;

    void lineWrap(int n, ICallback callback) throws RemoteException;

    void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    /** symbology 2 = EAN-13; textPosition 2 = digits below the bars. */
    void printBarCode(String data, int symbology, int height, int width, int textPosition,
                      ICallback callback) throws RemoteException;

    /** Base class of a service implementation; openDrawer(ICallback), when offered, is found by reflection. */
    abstract class Stub extends Binder implements IWoyouService {
        static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IWoyouService ? (IWoyouService) local : null;
        }

        @Override public IBinder asBinder() { return this; }
    }
}
