/*
 * Wraps a LatLng so it can be Java-serialized. The LatLng field is transient, and writeObject
 * stores its latitude, then its longitude, as two doubles.
 */
package eu.quatavan.maps;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializabeLatLng implements Serializable {
    private static final long serialVersionUID = 3232131L;

    private transient LatLng mLatLng;

    public SerializabeLatLng(LatLng latLng) {
        mLatLng = latLng;
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
        stream.writeDouble(mLatLng.latitude);
        stream.writeDouble(mLatLng.longitude);
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // Java evaluates arguments left to right, so latitude is read first, matching the write
        // order.
        mLatLng = new LatLng(stream.readDouble(), stream.readDouble());
    }

}
