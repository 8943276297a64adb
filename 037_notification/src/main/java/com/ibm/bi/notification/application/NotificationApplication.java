/*
 * Registers the JAX-RS application so that its resources are served under the "v1" path.
 */
package com.ibm.bi.notification.application;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("v1")
public class NotificationApplication extends Application
{

}
