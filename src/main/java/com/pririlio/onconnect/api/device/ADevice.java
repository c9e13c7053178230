/*
 * Base for devices that pair a connectivity object with a protocol object, both set once in the
 * constructor and returned unchanged by the getters, so subclasses route each operation through
 * this pair.
 */
package com.pririlio.onconnect.api.device;

import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.protocol.IProtocol;

public abstract class ADevice<U extends IConnectivity, T extends IProtocol> implements IGActivityDevice<U, T> {
    private U mConnectivity;
    private T mProtocole;

    public ADevice(U connectivity, T protocol) {
        this.mConnectivity = connectivity;
        this.mProtocole = protocol;
    }

    @Override
    public U getConnection() {
        return mConnectivity;
    }

    @Override
    public T getProtocol() {
        return mProtocole;
    }

}
