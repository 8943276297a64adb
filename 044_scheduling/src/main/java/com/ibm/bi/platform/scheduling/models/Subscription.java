/*
 * Models a subscription as a report view kept in a subscriptions folder, with a schedule attached
 * to that view and notification state kept per view id. The view id serves as the subscription id,
 * and the view's base serves as the report id. create and update first pin email and mobile
 * recipients to the calling account. They then write the view and schedule through the CM REST
 * helpers and record the save-notify flag. initialize reads these back and clears the recipients
 * again. getSubscriptions loads the folder's views and skips any that cannot be initialized.
 */
package com.ibm.bi.platform.scheduling.models;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.options.Delivery;
import com.ibm.bi.platform.scheduling.models.options.Email;
import com.ibm.bi.platform.scheduling.models.options.Mobile;
import com.ibm.bi.platform.scheduling.models.options.Options;
import com.ibm.bi.platform.scheduling.models.options.Save;
import com.ibm.bi.platform.scheduling.models.schedules.ScheduleInfo;
import com.ibm.bi.platform.scheduling.rest.Account;
import com.ibm.bi.platform.scheduling.rest.CMReportView;
import com.ibm.bi.platform.scheduling.rest.CMSchedule;
import com.ibm.bi.platform.scheduling.rest.CMScheduleFactory;
import com.ibm.bi.platform.scheduling.rest.CMSubscriptionsFolder;
import com.ibm.bi.platform.scheduling.rest.Notification;
import com.ibm.bi.platform.scheduling.utils.BIService;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;
import com.wordnik.swagger.annotations.ApiModel;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApiModel(value = "Subscription", description = "Subscription model")
public class Subscription extends ScheduleBase
{
    /* initialize the logger */
    private static final Logger logger = LoggerFactory.getLogger(Subscription.class);

    public Subscription() 
    {
    }
    
    public Subscription(JsonObject json) throws ScheduleException
    {
        super(json);
    }
    
    public Subscription(Reader reader) throws ScheduleException
    {
        super(reader);
    }
    
    /**
     * Overridable factory for the view lookup used by initialize(RESTClient, String).
     */
    protected CMReportView getCMReportView(RESTClient rclient, String id) throws ScheduleException
    {
         return new CMReportView(rclient, id);
    }
    public void initialize(RESTClient rclient, CMReportView object) throws ScheduleException
    {
        // A view with no attached schedule is reported as object_not_found under the view's id.
        CMSchedule schedule = object.getSchedule("application/json");
        if (schedule == null) 
            throw new ScheduleException(SchedulingMessageKeys.object_not_found, object.getId());
        
        setScheduleInfo(new ScheduleInfo(schedule));
        setName(schedule.getDefaultName());
        // The view's base becomes the report id and the view's own id becomes the subscription id;
        // setId also rebuilds _meta from that id.
        setReportId(object.getBase());
        setId(object.getId());
        setParameters(schedule.getParameters());
        
        Options options = schedule.getOptions();
        if (options != null) {
            Save save;
            Delivery delivery = options.getDelivery();
            if (delivery != null) { 
                save = delivery.getSave();
            }
            else {
                save = null;
            }
            // The save option's notify flag is filled from the notification state kept for this
            // view id.
            if (save != null) { 
                Notification notification = createNotification(rclient);
                save.setNotify(notification.getNotificationState(object.getId())); 
            }
            // Recipients are forced to the caller's account on write, so they are cleared here.
            // setRecipient rejects any non-empty to list, and clearing it lets the same options be
            // sent back to update.
            resetRecipient(delivery);
            setOptions(options);
        }
        
        return;
    }

    @Override
    public void initialize(RESTClient rclient, String id) throws ScheduleException
    {
        CMReportView view = getCMReportView(rclient, id);
        initialize(rclient, view);
    }

    @Override
    public void create(RESTClient rclient, String reportOrViewId) throws ScheduleException
    {
        try {
            CMSubscriptionsFolder subsFolder = new CMSubscriptionsFolder(rclient);
            CMReportView myReportView = new CMReportView(rclient);
            // scheduleInfo must already be set, for example by fromJSON; its schedule type picks
            // the CMSchedule implementation.
            CMSchedule mySchedule = CMScheduleFactory.create(scheduleInfo.getScheduleType(), rclient);
            Save save;
            Delivery delivery = (options !=null)?options.getDelivery():null;
            if (delivery != null) { 
                save = delivery.getSave();
            }
            else {
                save = null;
            }
            // Recipient validation runs before any view or schedule is created, so a rejected
            // recipient leaves nothing behind on the server.
            setRecipient(rclient, delivery);

            // The view is created in the subscriptions folder under the requested name. The view's
            // default name then replaces the local name, so the schedule created next carries the
            // same name.
            String viewId = myReportView.createReportView(subsFolder.getFolderId(true), reportOrViewId, getName());
            setName(myReportView.getDefaultName());

            mySchedule.create(viewId, getName(), scheduleInfo, parameters, options);
            // Notification state is keyed by the view id, not by the schedule.
            if (save != null) {
                Notification notification = createNotification(rclient);
                notification.setNotificationState(viewId, save.getNotify());
            }
            // id and reportId are set only after every call has succeeded; setId builds the _meta
            // links for the new view.
            setId(viewId);
            setReportId(reportOrViewId);
        }catch (IOException e) {
            throw new ScheduleException(SchedulingMessageKeys.subscription_create_failed, e, reportOrViewId);
        }
    }

    @Override
    public void update(RESTClient rclient, String id) throws ScheduleException
    {
        try {
            CMReportView myReportView = new CMReportView(rclient);
            CMSchedule mySchedule = CMScheduleFactory.create(scheduleInfo.getScheduleType(), rclient);

            Save save;
            Delivery delivery = (options !=null)?options.getDelivery():null;
            if (delivery != null) { 
                save = delivery.getSave();
            }
            else {
                save = null;
            }

            // Setting the id first refreshes _meta even if a later call fails.
            setId(id); 
            // The schedule update targets what getScheduleId returns for the view.
            String scheduleId = myReportView.getScheduleId(id, "application/json");
            // Unlike create, recipient validation here comes after the schedule id lookup, but
            // still before anything is written.
            setRecipient(rclient, delivery);
            
            mySchedule.update(scheduleId, getName(), scheduleInfo, parameters, options);
            
            if (save != null) {
                Notification notification = createNotification(rclient);
                notification.setNotificationState(id, save.getNotify());
            }
        }catch (IOException e) {
            throw new ScheduleException(SchedulingMessageKeys.subscription_update_failed, e, id);
        }
    }
    
    @Override
    public int delete(RESTClient rclient, String id) throws ScheduleException
    {
        // The view is removed first. The cleanup below relies on the options already loaded on
        // this instance, so an instance without loaded options leaves notification state
        // untouched.
        int rv = super.delete(rclient, id);
        
        try {
            Options options = getOptions();
            Delivery delivery = (options != null)?options.getDelivery():null;
            Save save = (delivery != null)?delivery.getSave():null;
            if ((save != null) && (save.getNotify())) {
                Notification notification = createNotification(rclient);
                notification.setNotificationState(id, false);
            }
        }catch (IOException e) {
            // By this point the view is already deleted, so this failure reports only the
            // notification step.
            throw new ScheduleException(SchedulingMessageKeys.notification_delete_failed, e, id);
        }
        
        return rv;
    }
    
    /**
     * Overridable factory so subclasses can supply a different Notification.
     */
    protected Notification createNotification(RESTClient rclient) {
        return new Notification(rclient);
    }
    
    public static Subscription[] getSubscriptions(RESTClient rclient) throws ScheduleException {
        ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();
        
        try {
            CMSubscriptionsFolder myFolder = new CMSubscriptionsFolder(rclient);
            
            CMReportView[] views = myFolder.getReportViews();
            // A view whose initialization throws ScheduleException is logged and skipped rather
            // than failing the whole listing. An IOException from the folder lookup aborts it.
            for (int i=0; i<views.length; i++) {
                Subscription subscription = new Subscription();
                try 
                {
                    subscription.initialize(rclient, views[i]);
                }
                catch (ScheduleException se) {
                    logger.debug("FAILED to initialize subscription >{}<", views[i].getId());
                    continue;
                }
                subscriptions.add(subscription);
            }
        }catch (IOException e) {
            throw new ScheduleException(SchedulingMessageKeys.subscription_retrieve_failed, e);
        }
 
        // Order follows the folder's getReportViews result, minus the skipped views.
        return subscriptions.toArray(new Subscription[subscriptions.size()]);
    }
    
    protected Account createAccount(RESTClient rclient) {
        return new Account(rclient);
    }
    /**
     * Forces email and mobile recipients to the single search path of the calling account and
     * refuses recipients supplied by the client. For example, an email whose cc holds one entry
     * throws subscription_invalid_recipient with "cc". An email with empty to, cc and bcc gets to
     * set to that search path.
     */
    protected void setRecipient(RESTClient rclient, Delivery delivery) throws ScheduleException
    {
        if (delivery ==null) 
            return;
        
        Email email = delivery.getEmail();
        Mobile mobile = delivery.getMobile();

        if ((email == null) && (mobile == null)) 
            return;
        
        // The account is looked up only when there is an email or mobile option to fill.
        Account account = createAccount(rclient);
        String[] recipient = {account.getSearchPath()};
        if (email != null) {
            if ((email.getTo() != null) && (email.getTo().length > 0)) {
                throw new ScheduleException(SchedulingMessageKeys.subscription_invalid_recipient, "to");
            }
            
            if ((email.getCc() != null) && (email.getCc().length > 0)) {
                throw new ScheduleException(SchedulingMessageKeys.subscription_invalid_recipient, "cc");
            }

            if ((email.getBcc() != null) && (email.getBcc().length > 0)) {
                throw new ScheduleException(SchedulingMessageKeys.subscription_invalid_recipient, "bcc");
            }

            email.setTo(recipient);
        }
        if (mobile != null) {
            // Mobile accepts only an empty or missing to list; anything else is rejected as "to".
            if ((mobile.getTo() == null) || (mobile.getTo().length == 0)) {
                mobile.setTo(recipient);
            }
            else {
                throw new ScheduleException(SchedulingMessageKeys.subscription_invalid_recipient, "to");
            }
        }
    }
        
    /**
     * Reverse of setRecipient on the read path: clears to on email and mobile, so the search path
     * filled in on write is not returned.
     */
    protected void resetRecipient(Delivery delivery) throws ScheduleException
    {
        if (delivery ==null) 
            return;
        
        Email email = delivery.getEmail();
        if (email != null) {
            email.setTo(null);
        }

        Mobile mobile = delivery.getMobile();
        if (mobile != null) {
            mobile.setTo(null);
        }
    }
    
    @Override
    public _Meta createMetaInfo() {
        // Uses getId() at call time. setId calls this after assigning the id, so the self link
        // follows the current id.
        return new _Meta("application/vnd.ibm.bi.platform.subscription+json", BIService.getPath("subscriptions", getId()), "application/vnd.ibm.bi.platform.subscription+json"); 
    }
}
