/*
 * Routes posted events to observers registered per NotificationID through one shared registry.
 * addObserver stores a poster object and a method name under an id. postNotification defers
 * delivery to the main thread, where the observers present at that moment are copied and each
 * named method is found and invoked by reflection with a Notification carrying the id and payload.
 * Registration and removal lock each id's list, and delivery works on a copy, so observers may
 * unregister during a callback.
 */
package com.telbelor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationCenter {

	private static final String TAG = "NotificationCenter";
    public enum NotificationID {
        NotificationBillingInitSucceeded,NotificationBillingInitFailed
    }
    public interface Notifiable {
        public void onNotification(Notification notification);
    }
    /**
     * Serves two roles: as a registration record it holds poster and method name, and as the
     * delivered event it holds only the id and info.
     */
    public class Notification {
        private Object poster=null;
        private Object info=null;
        private NotificationID id=null;
        private String functionName=null;

        public Notification(Object poster, String functionName, NotificationID id, Object info) {
            this.poster=poster;
            this.info=info;
            this.id=id;
            this.functionName=functionName;
        }
        public Notification(NotificationID id, Object info) {

            this.info=info;
            this.id=id;
            this.functionName=null;
        }
        public Notification(Object poster) {
            this.poster=poster;
            this.info=null;
            this.id=null;
            this.functionName=null;
        }
        public Object getPoster() {
            return poster;
        }
        public Object getInfo() {
            return info;
        }
        public NotificationID getId() {
            return id;
        }
        public String getFunctionName() {
            return functionName;
        }
    }

    protected class MyObservable {
        List<Notification> notificationListObservers= new ArrayList<Notification>();
        public MyObservable() {
        }
        public void addObserver(Notification notification) {
            if (notification==null) throw new NullPointerException("notification == null");
            synchronized(this) {
                // Notification does not override equals, so this compares identity; since each
                // addObserver call builds a new record, registering the same poster and method
                // twice gives two entries and two calls per post.
                if (!notificationListObservers.contains(notification)) {
                    notificationListObservers.add(notification);
                }
            }
        }
        public int countObservers() {
            return notificationListObservers.size();
        }
        public synchronized void deleteObserver(Notification notification) {
            notificationListObservers.remove(notification);
        }
        public synchronized void deleteObservers() {
            notificationListObservers.clear();
        }
        public void notifyObservers(Notification notification) {
            int size = -1;
            Notification arrLocal[];

            // The copy taken under the lock lets callbacks add or remove observers without
            // disturbing this loop; removals take effect from the next post.
            synchronized(this) {
                size = notificationListObservers.size();
                arrLocal = new Notification[size];
                notificationListObservers.toArray(arrLocal);
            }
            for(int indexNotification = 0; indexNotification < size; indexNotification++) {
                Notification notifyLocal = arrLocal[indexNotification];

                Method method = null;
                try {
                    // getMethod finds only public methods, so the observer needs a public method
                    // of the stored name taking one NotificationCenter.Notification; otherwise the
                    // failure is logged and that observer is skipped.
                    method = notifyLocal.getPoster().getClass().getMethod(notifyLocal.getFunctionName(),new Class[]{notification.getClass()});
                } catch (SecurityException e) {
                    Log.e(TAG, "getMethod:" + (e.getMessage()==null ? "getMethod failed!" : e.getMessage()));
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, "getMethod:" + (e.getMessage()==null ? "getMethod failed!" : e.getMessage()));
                }
                if (method == null)
                    continue;
                try {
                    method.invoke(notifyLocal.getPoster(), notification);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "method.invoke:" + (e.getMessage()==null ? "method.invoke failed!" : e.getMessage()));
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "method.invoke:" + (e.getMessage()==null ? "method.invoke failed!" : e.getMessage()));
                } catch (InvocationTargetException e) {
                    // The observer's own exception is the cause; the wrapper has no message.
                    Log.e(TAG, "method.invoke:" + e.getCause(), e.getCause());
                }

            }
        }
    }


    HashMap<NotificationID,MyObservable> observables = new HashMap<NotificationID,MyObservable>();

    private NotificationCenter() {
    }

    private static NotificationCenter instance=null;
    /**
     * Creates the single instance on first use; the synchronized method keeps two first callers
     * from each creating one.
     */
    public static synchronized NotificationCenter sharedInstance()
    {
        if (instance == null)
        {
            instance=new NotificationCenter();
        }
        return instance;
    }
    public void addObserver(Object poster, String functionName, NotificationID id, Object info) {
        Notification notification = new Notification(poster, functionName, id, info);
        MyObservable observable = observables.get(id);
        // The first registration for an id creates its list; lists stay in the map even once
        // emptied.
        if (observable==null) {
            observable = new MyObservable();
            observables.put(id, observable);
        }
        observable.addObserver(notification);
    }

    public void removeObserver(Object poster) {
        // Drops every observer registered by this poster, under every id.
        for (MyObservable observable : observables.values()) {
            synchronized (observable) {
                // The == comparison matches posters by identity, so an equal but distinct object
                // stays registered, and the lock is the same one the list's own methods use.
                observable.notificationListObservers.removeIf(n -> n.getPoster() == poster);
            }
        }
    }
    
    /**
     * Removes only that exact record instance, from every id's list.
     */
    public void removeObserver(Notification notification) {
		for (MyObservable obs : observables.values())
        {
			if (obs != null){
            obs.deleteObserver(notification);
			}
		}
    }

    public void postNotification(final NotificationID id, final Object notificationInfo) {
        final MyObservable observable=observables.get(id);
        if (observable!=null) {
            // Delivery always happens later on the main thread, even when posting from it, so
            // postNotification returns before any observer runs; an id with no registrations posts
            // nothing.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    observable.notifyObservers(new Notification(id, notificationInfo));
                }
            });
        }
    }
}
