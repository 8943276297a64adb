package biservices.host;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Stand-in for the former application server's application MBeans
 * ({@code WebSphere:service=com.ibm.websphere.application.ApplicationMBean,name=<application>}, attribute State),
 * which 028's wlpApps health check reads: when the server starts, one for each web application, named by its context
 * path, whose state is that of the context.
 */
public class ApplicationStates extends AbstractLifeCycle.AbstractLifeCycleListener {

    public interface ApplicationMBean {
        String getState();
    }

    @Override
    public void lifeCycleStarting(LifeCycle event) {
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        for (Handler handler : ((Server) event).getChildHandlersByClass(WebAppContext.class)) {
            WebAppContext context = (WebAppContext) handler;
            ApplicationMBean app = () -> context.isStarting() ? "STARTING" : context.isStopping() ? "STOPPING"
                    : context.isStarted() && context.isAvailable() ? "STARTED" : "STOPPED";
            try {
                mbeans.registerMBean(new StandardMBean(app, ApplicationMBean.class), new ObjectName(
                        "WebSphere:service=com.ibm.websphere.application.ApplicationMBean,name=" + context.getContextPath().substring(1)));
            } catch (JMException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
