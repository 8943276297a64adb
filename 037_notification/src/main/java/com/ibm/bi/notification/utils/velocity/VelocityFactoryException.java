package com.ibm.bi.notification.utils.velocity;

import java.io.IOException;

/**
 * The execution failed when merging the velocity template.
 *
 */
public class VelocityFactoryException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * As an IOException, template failures flow through I/O error handling; the cause is kept.
     */
    public VelocityFactoryException(final Exception e) {
        super(e);
    }

}
