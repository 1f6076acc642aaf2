/*
 * Registers ad attribution sources with Android's MeasurementManager and reports outcomes as
 * sampled messages through the network manager's Kusto handler. The constructor obtains the
 * manager only where TBLSandboxApiRestrictionChecker reports attribution support, then requests
 * the measurement API status asynchronously. The result lands in mIsMeasurmentApiOptOut, which
 * registerSourceARA checks before calling registerSource. Both callbacks run on a cached thread
 * pool. Reporting is gated by a global config value or an EP flag, and only about one message in
 * ten is sent.
 */
package com.cyratra.android;

import android.adservices.measurement.MeasurementManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.OutcomeReceiver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputEvent;
import android.view.MotionEvent;

import com.cyratra.android.global_components.configuration.TBLConfigManager;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.android.global_components.network.requests.kusto.TBLGlobalMessageKustoReport;
import com.cyratra.android.utils.TBLLogger;
import com.cyratra.android.utils.TBLSandboxApiRestrictionChecker;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TBLARAHandler {
    private static final String TAG = TBLARAHandler.class.getSimpleName();
    private static final int MEASUREMENT_API_OPT_STATE_UNDEFINED = -1;
    private static final int MEASUREMENT_API_OPT_OUT = 0;
    public static final String ENABLE_TRACKING_ARA = "enableTrackingAra";

    /**
     * Starts at -1 and is updated by the status callback. Only exactly 0 blocks registration, so
     * registrations made before the callback arrives proceed.
     */
    Integer mIsMeasurmentApiOptOut;
    OutcomeReceiver mApiStatusCallback;
    OutcomeReceiver mRegistrationCallback;
    MeasurementManager mMeasurementManager;
    /**
     * Cached thread pool on which MeasurementManager delivers both the status and the registration
     * callbacks.
     */
    Executor callbackExecutor;
    InputEvent mInputEvent;
    private TBLNetworkManager mTBLNetworkManager;
    private TBLConfigManager mTBLConfigManager;
    /**
     * Fallback for shouldReportToKusto when no global value is set; null counts as disabled.
     */
    private Boolean mIsTrackingAraEnabledAtEP;

    public TBLARAHandler(TBLNetworkManager tblNetworkManager, TBLConfigManager tblConfigManager, Context context) {
        callbackExecutor = Executors.newCachedThreadPool();
        mIsMeasurmentApiOptOut = MEASUREMENT_API_OPT_STATE_UNDEFINED;
        mTBLNetworkManager = tblNetworkManager;
        mTBLConfigManager = tblConfigManager;
        // Where attribution is not supported, the manager stays null; fetchOptOutStatus and
        // registerSourceARA handle that case.
        if (TBLSandboxApiRestrictionChecker.isAttributionSupported(Build.VERSION.SDK_INT)) {
            mMeasurementManager = context.getSystemService(MeasurementManager.class);
        }
        fetchOptOutStatus(context);
    }

    public void fetchOptOutStatus(Context context) {
        if (TBLSandboxApiRestrictionChecker.isAttributionSupported(Build.VERSION.SDK_INT)) {
            // Without a manager, no status request is made and the state stays undefined.
            if (mMeasurementManager == null) {
                return;
            }
            mApiStatusCallback = new OutcomeReceiver<Object, Exception>() {
                @Override
                public void onResult(Object result) {
                    // A non-Integer result is only reported; the stored state keeps its previous
                    // value.
                    if (result instanceof Integer) {
                        mIsMeasurmentApiOptOut = (Integer) result;
                    } else {
                        sendARACallReportToKusto("SDK ARA check if user is Opt Out callback failed. returned Object was not of type Integer.");
                    }
                }

                @Override
                public void onError(Exception error) {
                    String logMsg = "SDK ARA check if user is Opt Out callback Experienced an Error." + Log.getStackTraceString(error);
                    sendARACallReportToKusto(logMsg);
                }
            };
            mMeasurementManager.getMeasurementApiStatus(callbackExecutor, mApiStatusCallback);
        }
    }

    /**
     * Make a call to  measurementManager.registerSource
     * when response is received, the callback will be invoked on the callback executor.
     * @param registerSourceUrl the RegisterSourceUrl include  in each RecommendedItem
     * @param context           the context to get SystemServices for measurement manager to get the ARA service instance
     * @param inputEvent        the InputEvent used to register the event source
     */
    public void registerSourceARA(String registerSourceUrl, Context context, InputEvent inputEvent) {
        if (!TBLSandboxApiRestrictionChecker.isAttributionSupported(Build.VERSION.SDK_INT)) {
            // The device SDK Extension Version / OS version is too low for the attribution API
            String recordMsg = String.format("failed to call ARA measurementManager.registerSource() with sdk build version %s extension version %d", Build.VERSION.SDK_INT, TBLSandboxApiRestrictionChecker.getAdServicesExtensionVersion());
            sendARACallReportToKusto(recordMsg);
            return;
        }
        if (TextUtils.isEmpty(registerSourceUrl)) {
            sendARACallReportToKusto("failed to call ARA measurementManager.registerSource(), registerSourceUrl handed is null or empty.");
            return;
        }
        // A caller without an input event gets a generated one, because registerSource is given an
        // event here.
        mInputEvent = inputEvent != null ? inputEvent : generateInputEvent();
        try {
            // Exceptions from Uri.parse or registerSource are caught below and reported rather
            // than thrown.
            Uri attributionSourceUri = Uri.parse(registerSourceUrl);
            mRegistrationCallback = new OutcomeReceiver<Object, Exception>() {
                @Override
                public void onResult(Object result) {
                    String logMsg = "SDK ARA successfully called ARA measurementManager.registerSource respondSource callback" + result.toString();
                    sendARACallReportToKusto(logMsg);
                }

                @Override
                public void onError(Exception error) {
                    String logMsg = "SDK ARA failed. respondSource callback Experienced an Error, and did not return successfully. stack trace: " + Log.getStackTraceString(error);
                    sendARACallReportToKusto(logMsg);
                }
            };
            // Checked in order: a missing manager, then an opt-out state, and only then the actual
            // registration.
            if (mMeasurementManager == null) {
                sendARACallReportToKusto("SDK ARA failed. measurementManager API is null");
            } else if (mIsMeasurmentApiOptOut == MEASUREMENT_API_OPT_OUT) {
                sendARACallReportToKusto("SDK ARA failed. Measurement API is disabled. user is Opt Out");
            } else {
                mMeasurementManager.registerSource(attributionSourceUri, mInputEvent, callbackExecutor, mRegistrationCallback);
                TBLLogger.d(TAG, "have called measurementManager.registerSource attributionSourceUri:" + attributionSourceUri);
            }
        } catch (Exception e) {
            String logMsg = "SDK ARA failed. exception message: " + e.getMessage();
            sendARACallReportToKusto(logMsg);
        }
    }

    /**
     * In case of ARA api called from TBLRenderer we are missing the "Source" InputEvent
     * we will create one from the current time. and a Held finger on the screen motion.
     *
     * @return a sudo Input event.
     */
    private InputEvent generateInputEvent() {
        int flag = 0;
        // Arguments are downTime, eventTime, action 0 (ACTION_DOWN), x 0, y 0 and metaState 0, so
        // the event is a touch-down at the origin at the current uptime.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), flag, 0f, 0f, flag);
    }

    private void sendARACallReportToKusto(String message) {
        if (!shouldReportToKusto()) {
            return;
        }
        // Math.random()*10 lies in [0, 10), and only values up to 1 are sent, about 10%. Example:
        // 0.73 is sent, 4.2 is dropped.
        double randNum = Math.random() * 10;
        if (randNum > 1) {
            return;
        }
        mTBLNetworkManager.getKustoHandler().sendEventToKusto(new TBLGlobalMessageKustoReport(message), null);
    }

    private boolean shouldReportToKusto() {
        // A set global value takes priority. Boolean.parseBoolean makes only "true", in any case,
        // enable reporting; any other value disables it.
        String enableTrackingAraGV = mTBLConfigManager.getGlobalValue(ENABLE_TRACKING_ARA, null);
        if (enableTrackingAraGV != null) {
            return Boolean.parseBoolean(enableTrackingAraGV);
        }
        return mIsTrackingAraEnabledAtEP != null && mIsTrackingAraEnabledAtEP;
    }

    public void setIsTrackingAraEnabledAtEP(Boolean isTrackingAraEnabledAtEP) {
        mIsTrackingAraEnabledAtEP = isTrackingAraEnabledAtEP;
    }
}
