package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.sov.image.ImageProxy;

/** Effigy for a dump image; it hands on its ImageProxy. */
public class ImageEffigy {
    protected ImageProxy myproxy;

    public ImageEffigy(ImageProxy _proxy) {
        this.myproxy = _proxy;
    }

    public ImageProxy getProxy() {
        return myproxy;
    }
}
