package eu.quatavan.model.rtr;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.IconTextView;
import android.widget.LinearLayout;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import eu.quatavan.R;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.maps.GooglePlaces;
import eu.quatavan.model.routes.NavigationService;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.DisplayHelper;

import jp.tomorrowkey.android.gifplayer.GifView;

/**
 * Shows the trip-recording panel while NavigationService runs. Talks to the service through
 * Messengers: requests go to mService, replies arrive in IncomingHandler.
 */
public class RTRStatusFragment extends BaseFragment implements View.OnClickListener{

    /** Messenger for communicating with the service. */
    private Messenger mService = null;

    /** Flag indicating whether we have called bind on the service. */
    private boolean mIsBound;

    private IconTextView mRelationFrom, mRelationTo, mTitle, mText, mTimer;
    private LinearLayout mLayout;
    private GifView mBusyGif;
    /**
     * Starts IDLE, so the panel stays hidden until a status reply says TRACKING.
     */
    private DataHolder mData=new DataHolder();

    private class DataHolder {
        NavigationService.Status status = NavigationService.Status.IDLE;
        int duration;
        String from, to;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.rtr_status__fragment, container, false);

        mLayout=(LinearLayout) v.findViewById(R.id.rtr_running_container);
        mRelationFrom=(IconTextView) v.findViewById(R.id.rtr_relation_from);
        mRelationTo=(IconTextView) v.findViewById(R.id.rtr_relation_to);
        mTitle=(IconTextView) v.findViewById(R.id.rtr_title);
        mTimer=(IconTextView) v.findViewById(R.id.rtr_timer);
        mText=(IconTextView) v.findViewById(R.id.rtr_text);

        v.findViewById(R.id.rtr_btn_stop).setOnClickListener(this);
        mBusyGif = (GifView) v.findViewById(R.id.rtr_gif);
        mBusyGif.setGif(R.drawable.rtr_tracking);

        // Hidden until configure() sees a TRACKING status.
        mLayout.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Binds only to an already running service, because BIND_AUTO_CREATE would otherwise
        // create it.
        if(NavigationService.isRunning()){
            doBindService();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding here, not in onPause, keeps the connection across pause and resume. The
        // mIsBound guard stops onResume from binding a second time.
        doUnbindService();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rtr_btn_stop:
                NavigationService.stopService(getActivity());
                break;
        }
    }

    /**
     * Redraws the whole panel from mData. Runs after every status reply and every timer tick.
     */
    private void configure(){
        if(mData.status== NavigationService.Status.TRACKING) {
            IconDrawable green=new IconDrawable(getActivity(), Iconify.IconValue.oto_map_marker).colorRes(R.color.text_green).sizeDp(30);
            mRelationFrom.setCompoundDrawablesWithIntrinsicBounds(green, null, null, null);
            mRelationFrom.setCompoundDrawablePadding(DisplayHelper.dip(5));
            IconDrawable red=new IconDrawable(getActivity(), Iconify.IconValue.oto_map_marker).colorRes(R.color.text_red).sizeDp(30);
            mRelationTo.setCompoundDrawablesWithIntrinsicBounds(red, null, null, null);
            mRelationTo.setCompoundDrawablePadding(DisplayHelper.dip(5));

            mTitle.setText("Rejestrowanie przejazdu");
            mRelationFrom.setText(GooglePlaces.getDecoratedLocation(mData.from));
            mRelationTo.setText(GooglePlaces.getDecoratedLocation(mData.to));
            // duration is in seconds. The 1000L keeps the multiplication in long, e.g. 125 s
            // becomes 125000 ms.
            mTimer.setText(DateUtils.formatDuration(mData.duration*1000L));
            mText.setText("Oczekiwanie na dołączenie pasażerów...");

            mBusyGif.play();
            mLayout.setVisibility(View.VISIBLE);
        } else {
            mBusyGif.stop();
            mLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handler of incoming messages from the service.
     */
    @SuppressLint("HandlerLeak")
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // These "what" codes must match the ones NavigationService sends and expects.
            switch (msg.what) {
                // Codes 11 and 12 both answer with a fresh status request (3).
                case 11:
                    postMessageToService(Message.obtain(null, 3));
                    break;
                case 12:
                    postMessageToService(Message.obtain(null, 3));
                    break;
                // status reply
                case 3:
                    // A missing status leaves mData.status null, and configure() then hides the
                    // panel.
                    mData.status=(NavigationService.Status) msg.getData().getSerializable(NavigationService.SERVICE_STATUS);
                    mData.from=msg.getData().getString(NavigationService.TRIP_FROM);
                    mData.to=msg.getData().getString(NavigationService.TRIP_TO);

                    configure();
                    break;
                // Consumed on purpose, so it does not reach super.handleMessage.
                case 13:
                    break;
                // trip timer tick, arg1 holds seconds
                case 14:
                    Log.d("HomeActivity", "MSG_ON_TRIP_TIMER: "+DateUtils.formatDuration(msg.arg1*1000L));
                    // arg1 holds elapsed seconds.
                    mData.duration=msg.arg1;
                    configure();
                    break;
                case 15:
                    // Unbinds at the service's request. The later onDestroy then skips unbinding,
                    // since mIsBound is false.
                    doUnbindService();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Messenger for communicating with service.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            mService = new Messenger(service);

            // We want to monitor the service for as long as we are
            // connected to it.
            postMessageToService(Message.obtain(null, 1));

            // Request the current status.
            postMessageToService(Message.obtain(null, 3));
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
            // Releasing the binding and clearing the flag lets the next onResume bind again.
            doUnbindService();
        }
    };

    /**
     * Does nothing if a bind is already in place.
     */
    private void doBindService() {
        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation.
        if(!mIsBound) {
            getActivity().bindService(new Intent(getActivity(), NavigationService.class), mConnection, Context.BIND_AUTO_CREATE);
            // Set before onServiceConnected runs. Until then mService is null, and
            // postMessageToService drops messages.
            mIsBound = true;
        }
    }

    private void doUnbindService() {
        if (mIsBound) {
            // Sent before unbindService while the Messenger can still reach the service. Once
            // mIsBound is false, no further message is sent.
            postMessageToService(Message.obtain(null, 2));
            getActivity().unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Drops the message if not bound or not yet connected. A RemoteException is swallowed, so the
     * caller never sees a failed send.
     */
    private void postMessageToService(Message msg) {
        if (mIsBound && null!=mService) {
            try {
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
            }
        }
    }

}
