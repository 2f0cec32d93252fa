/*
 * Tracks, for one conversation target, a time-to-respond deadline and an off-hours window, and
 * saves each input in preferences under the target id so a new instance starts from them. Server
 * values go through calculateEffectiveTTR, which returns an absolute local deadline in
 * milliseconds. updateTTR and showTTR then skip accounts with auto-messages or targets in off
 * hours, throttle the display through getTTRDisplayDelayTime, and post an UpdateTTRRunnable on the
 * application handler. When it runs, the runnable broadcasts the remaining time, but only if at
 * least a minute is left. Entering and leaving off hours are reported by local broadcast and by an
 * events-proxy callback.
 */
package com.evdedex.messaging.model;

import android.os.Bundle;

import com.evdedex.infra.Clearable;
import com.evdedex.infra.Infra;
import com.evdedex.infra.configuration.Configuration;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.infra.messaging.R;
import com.evdedex.infra.sdkstatemachine.shutdown.ShutDown;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.messaging.MessagingFactory;

/**
 * This class manage The TTR mechanism logic.
 */
public class TTRManager implements ShutDown, Clearable {

    private static final String TAG = "TTRManager";
    /**
     * Preference keys, each stored per target id; DELAY_TILL_WHEN is also reused as a bundle key
     * in sendUpdateIntent.
     */
    private static final String TILL_WHEN_OFF_HOURS = "TILL_WHEN_OFF_HOURS";
    private static final String TTR_VALUE = "TTR_VALUE";
    private static final String MANUAL_TTR = "MANUAL_TTR";
    private static final String EFFECTIVE_TTR = "EFFECTIVE_TTR";
    private static final String DELAY_TILL_WHEN = "DELAY_TILL_WHEN";
    /**
     * Remaining time below 60,000 ms is not broadcast.
     */
    private static final int MINIMUM_TIME = 60 * 1000;

    /**
     * End of the current off-hours window; any positive value means off hours are active, and -1
     * means they are not.
     */
    private long mTillWhenOffHours = -1;
    /**
     * Set to true on the first getTTRDisplayDelayTime call and never reset here, so only the first
     * display of an instance waits the configured first-time delay.
     */
    private boolean firstTTRShown = false;

    private String mTargetId;
    /**
     * -1 means unset; any manual value other than -1 takes priority over the computed deadline.
     */
    private long mTTRValue, mManualTTR;
    /**
     * A positive future value means responses are delayed until then, which is treated as off
     * hours.
     */
    private long mDelayTillWhen;
    private int mTTRFrequency; // Limits TTR, must be show once every 'x' time.

    // Differences between this time and server's time.
    private long mClockDiff;

    /**
     * The last posted runnable, kept so the next post or a cancel can remove it; it is null until
     * the first post.
     */
    private UpdateTTRRunnable updateTTRRunnable;

    private int mTtrFirstTimeDelay;

    /**
     * The earliest time the next display may happen; getTTRDisplayDelayTime compares it with the
     * current time and the frequency.
     */
    private long mNextTTRUpdate;

    /**
     * Absolute local deadline in ms; zero or less means unknown.
     */
    private long mEffectiveTTR;

    public TTRManager(String targetId) {
        mTargetId = targetId;
        mTillWhenOffHours = PreferenceManager.getInstance().getLongValue(TILL_WHEN_OFF_HOURS, targetId, -1L);
        mTTRValue = PreferenceManager.getInstance().getLongValue(TTR_VALUE, targetId, -1L);
        mDelayTillWhen = PreferenceManager.getInstance().getLongValue(DELAY_TILL_WHEN, targetId, -1L);
        mEffectiveTTR = PreferenceManager.getInstance().getLongValue(EFFECTIVE_TTR, targetId, -1L);
        mManualTTR = PreferenceManager.getInstance().getLongValue(MANUAL_TTR, targetId, -1L);
        LPMobileLog.d(TAG, "TTRManager: loaded data from preferences. ttrValue=" + mTTRValue +
                ", tillWhenOffHours=" + mTillWhenOffHours+ ", delayTillWhen=" + mDelayTillWhen +
                ", effectiveTTR=" + mEffectiveTTR + ", manualTTR=" + mManualTTR);

        // Configuration is in seconds, so 10 becomes 10,000 ms.
        mTtrFirstTimeDelay = Configuration.getInteger(R.integer.ttrFirstTimeDelaySeconds) * 1000;
        int ttrFrequency = Configuration.getInteger(R.integer.ttrShowFrequencyInSeconds);
        mTTRFrequency = ttrFrequency * 1000;
        LPMobileLog.d(TAG, "TTRManager: TTR frequency is: " + mTTRFrequency);

    }

    /**
     * Show the time to respond to the agent.
     */
    public void updateTTR(String targetId, long effectiveTTR, final long delayTillWhen, long clockDiff) {
        // if autoMessages is on, disable OfflineHours banner and TTR.
        if(MessagingFactory.getInstance().getController().mAccountsController.isAutoMessagesEnabled(targetId)){
            LPMobileLog.d(TAG, "updateTTR: AutoMessages is enabled on this account (" + targetId +
                    "). Disabling TTR and OfflineHours banner");
            return;
        }


        // Off hours are judged from mDelayTillWhen, which calculateEffectiveTTR stores, so that
        // call has to come first.
        if(handleOffHours(targetId, mDelayTillWhen)) return;

        // Only a positive value that differs from the stored one is saved and scheduled, so
        // sending the same deadline again does not restart the display timer.
        if((effectiveTTR > 0)&&(mEffectiveTTR != effectiveTTR)){
            mEffectiveTTR = effectiveTTR;
            PreferenceManager.getInstance().setLongValue(EFFECTIVE_TTR, targetId, mEffectiveTTR);

            long ttrDelayTime = getTTRDisplayDelayTime();

            LPMobileLog.d(TAG, "ttrDisplayDelay " + ttrDelayTime);
            if (ttrDelayTime >= 0) {

                // Removing the pending runnable before replacing it keeps at most one display
                // queued.
                removeLastTTRCallback();

                // The clock difference comes from the field that calculateEffectiveTTR set.
                updateTTRRunnable = new UpdateTTRRunnable(effectiveTTR, mClockDiff, targetId);
                Infra.instance.getApplicationHandler().postDelayed(updateTTRRunnable, ttrDelayTime);
            }
        }
    }

    /**
     * Stores and persists the new inputs and returns the deadline without assigning mEffectiveTTR;
     * updateTTR is what saves it.
     */
    public long calculateEffectiveTTR(String targetId, long ttrValue, long manualTTR, long delayTillWhen,
                                 long clockDiff) {
        LPMobileLog.d(TAG, "calculateEffectiveTTR: targetId=" + targetId + ", ttrValue=" + ttrValue +
                ", manualTTR=" + manualTTR + " ,delayTillWhen=" + delayTillWhen + ", clockDiff=" + clockDiff);

        // If the same ttr values arrive again,
        // no need to update in the store, no reason to calculate the effectiveTTR again.
        if ((mEffectiveTTR > 0)&&(mManualTTR == manualTTR)&&(mTTRValue == ttrValue)&&
                (mDelayTillWhen == delayTillWhen)) {
            // A changed clockDiff on its own does not count as new input, so the cached deadline
            // is returned.
            return mEffectiveTTR;
        }

        mTTRValue = ttrValue;
        mManualTTR = manualTTR;
        mDelayTillWhen = delayTillWhen;
        // mClockDiff is set only here and is not persisted, so a fresh instance uses 0 until this
        // runs.
        mClockDiff = clockDiff;

        PreferenceManager.getInstance().setLongValue(TTR_VALUE, targetId, ttrValue);
        PreferenceManager.getInstance().setLongValue(MANUAL_TTR, targetId, manualTTR);
        PreferenceManager.getInstance().setLongValue(DELAY_TILL_WHEN, targetId, delayTillWhen);

        return calculateEffectiveTTR();
    }

    /**
     * With ttrValue 300,000, no manual value, no delay and a current time of 1,000,000, the result
     * is 1,300,000.
     */
    private long calculateEffectiveTTR() {
        LPMobileLog.d(TAG, "calculateEffectiveTTR: TTR updated, set to show TTR");

        long currentTime = System.currentTimeMillis();
        LPMobileLog.d(TAG, "calculateEffectiveTTR: currentTime: " + currentTime + ", clockDiff: " + mClockDiff);

        // manual ETTR means the ETTR is mManualTTR (so ignore the other parameters).
        if(mManualTTR != -1){
            // For example, a manual value of 1,500,000 with a clockDiff of 2,000 gives 1,502,000.
            long manualETTR = mManualTTR + mClockDiff;
            LPMobileLog.d(TAG, "calculateEffectiveTTR: manualETTR is on (" + mManualTTR + "), return it + clockDiff: " + manualETTR);

            return manualETTR;
        }

        if (mTTRValue == -1){
            LPMobileLog.d(TAG, "calculateEffectiveTTR: ttrValue is -1");
            return -1;
        }

        // Without a pending delay, the TTR counts from now.
        long delay = currentTime;


        // Only a delay still in the future moves the base. With delayTillWhen 2,000,000, clockDiff
        // 5,000 and ttrValue 300,000, the result is 2,305,000.
        if((mDelayTillWhen > 0) && (mDelayTillWhen > currentTime)){
            delay = mDelayTillWhen + mClockDiff;
        }

        LPMobileLog.d(TAG, "calculateEffectiveTTR: ttrValue: " + mTTRValue + ", delay: " + delay +
                ". Total effectiveTTR: " + (mTTRValue + delay));


        return mTTRValue + delay;
    }


    /**
     * Persisting -1 makes a later showTTR recalculate from the stored inputs.
     */
    public void resetEffectiveTTR () {
        LPMobileLog.d(TAG, "resetEffectiveTTR: reset the effective TTR");
        mEffectiveTTR = -1;
        PreferenceManager.getInstance().setLongValue(EFFECTIVE_TTR, mTargetId, mEffectiveTTR);
    }

    /**
     * Shows the TTR again from the stored state, without new server values.
     */
    public void showTTR(String targetId) {
        LPMobileLog.d(TAG, "showTTR: start");
        // if autoMessages is on, disable OfflineHours banner and TTR.
        if(MessagingFactory.getInstance().getController().mAccountsController.isAutoMessagesEnabled(targetId)){
            LPMobileLog.d(TAG, "updateTTR: AutoMessages is enabled on this account (" + targetId +
                    "). Disabling TTR and OfflineHours banner");
            return;
        }

        if(handleOffHours(targetId, mDelayTillWhen)){
            LPMobileLog.d(TAG, "showTTR: we're in off hours");
            return;
        }

        LPMobileLog.d(TAG, "showTTR: showing TTR");

        // Test effectiveTTR.
        if(mEffectiveTTR <= 0) {
            // The recalculated value is assigned to mEffectiveTTR but, unlike in updateTTR, it is
            // not persisted.
            LPMobileLog.d(TAG, "showTTR: effectiveTTR is < 0. Recalculate");

            // try to recalculate the effectiveTTR.
            mEffectiveTTR = calculateEffectiveTTR();
        }

        LPMobileLog.d(TAG, "showTTR: effectiveTTR = " + mEffectiveTTR);

        // we still don't have effectiveTTR. return without showing
        if(mEffectiveTTR <= 0) {
            // For example, when ttrValue is still -1 and no manual value is set.
            return;
        }


        long ttrDelayTime = getTTRDisplayDelayTime();

        LPMobileLog.d(TAG, "ttrDisplayDelay " + ttrDelayTime);
        if (ttrDelayTime >= 0) {

            removeLastTTRCallback();
            // Uses the stored deadline rather than a value passed in.
            updateTTRRunnable = new UpdateTTRRunnable(mEffectiveTTR, mClockDiff, targetId);

            Infra.instance.getApplicationHandler().postDelayed(updateTTRRunnable, ttrDelayTime);
        }
    }

    private void removeLastTTRCallback() {
        Infra.instance.getApplicationHandler().removeCallbacks(updateTTRRunnable);
    }

    /**
     * True: are we are in off hours
     * False: off hours cancel (was handled in that function)
     */
    private boolean handleOffHours(String targetId, long delayTillWhen) {
        // Returns true while delayTillWhen is positive and not yet past; e.g. 5,000 at time 4,000
        // counts, 3,000 does not.
        boolean inOffHours = false;
        long currentTimeMillis = System.currentTimeMillis();
        if ((delayTillWhen > 0) && (delayTillWhen >= currentTimeMillis)) {
            LPMobileLog.d(TAG, "handleOffHours: in off hours, delayTillWhen = " + delayTillWhen +
                    ", mTillWhenOffHours = " + mTillWhenOffHours);

            inOffHours = true;
            // This has to be read before mTillWhenOffHours is overwritten, otherwise the entry
            // event below could never fire.
            boolean wasInOffHours = inOffHours();
            boolean delayTillWhenChanged = mTillWhenOffHours != delayTillWhen;
            mTillWhenOffHours = delayTillWhen;
            PreferenceManager.getInstance().setLongValue(TILL_WHEN_OFF_HOURS, targetId, mTillWhenOffHours);
            // The broadcast is sent on every call during off hours; the changed flag lets
            // receivers tell a new window from a repeat.
            sendUpdateIntent(targetId, delayTillWhen, delayTillWhenChanged);

            // The events proxy hears only the transition into off hours.
            if(!wasInOffHours){
                MessagingFactory.getInstance().getController().mEventsProxy.onOfflineHoursChanges(true);
            }

        } else if (inOffHours()) {
            // not in offhours mode, but was in offhours mode in the past. Need to remove update
            LPMobileLog.d(TAG, "handleOffHours: not in off hours, delayTillWhen = " + delayTillWhen);
            // Clearing the window first keeps later calls from reporting the exit again.
            mTillWhenOffHours = -1;
            PreferenceManager.getInstance().setLongValue(TILL_WHEN_OFF_HOURS, targetId, mTillWhenOffHours);
            cancelOffHours(targetId);
        }

        return inOffHours;
    }

    private boolean inOffHours() {
        // Reads only the in-memory window, not the clock.
        return mTillWhenOffHours > 0;
    }

    /**
     * Rechecks the persisted window against the current clock, so a window that has passed
     * triggers the exit path.
     */
    public void updateIfOffHours(String targetId) {
        final long delayTillWhen = PreferenceManager.getInstance().getLongValue(TILL_WHEN_OFF_HOURS, targetId, -1L);
        handleOffHours(targetId, delayTillWhen);

    }

    private void cancelOffHours(String targetId) {
        // -1 with false tells receivers that off hours ended.
        sendUpdateIntent(targetId, -1, false);
        MessagingFactory.getInstance().getController().mEventsProxy.onOfflineHoursChanges(false);

    }

    private void sendUpdateIntent(String targetId, long delayTillWhen, boolean delayTillWhenChanged) {
        Bundle data = new Bundle();

        data.putString("KEY_CONVERSATION_TARGET_ID", targetId);
        data.putLong(DELAY_TILL_WHEN, delayTillWhen);
        data.putBoolean("DELAY_TILL_WHEN_CHANGED", delayTillWhenChanged);
        LocalBroadcast.sendBroadcast("BROADCAST_UPDATE_CONVERSATION_OFF_HOURS", data);
    }

    /**
     * Captures the deadline and target when posted, so later field changes do not affect an
     * already queued display.
     */
    private class UpdateTTRRunnable implements Runnable {
        private final long effectiveTTR;
        private final long clockDiff;
        private final String targetId;

        public UpdateTTRRunnable(long effectiveTTR, long clockDiff, String targetId) {
            this.effectiveTTR = effectiveTTR;
            this.clockDiff = clockDiff;
            this.targetId = targetId;
        }

        @Override
        public void run() {
            TimeBundle ttrObject = getTimeToRespondMilliseconds(effectiveTTR, clockDiff);
            if (ttrObject != null) {

                LPMobileLog.d(TAG, "TTR Days " + ttrObject.diffDays);
                LPMobileLog.d(TAG, "TTR Hours " + ttrObject.diffHours);
                LPMobileLog.d(TAG, "TTR Minutes " + ttrObject.diffMinutes);

                Bundle data = new Bundle();
                data.putParcelable("KEY_CONVERSATION_TTR_TIME", ttrObject);
                data.putString("KEY_CONVERSATION_TARGET_ID", targetId);
                LocalBroadcast.sendBroadcast("BROADCAST_UPDATE_CONVERSATION_TTR", data);
            }
            else{
                LPMobileLog.d(TAG, "Don't show TTR time is less than a minute");

            }


        }
    }

    /**
     * Calculates the time to respond.
     *
     * @return The time to respond to the agent, or null if it is less than a minute
     */
    private TimeBundle getTimeToRespondMilliseconds(long effectiveTTR, long clockDiff) {

        // The effective TTR is already a local time (the clock difference was added to the server
        // times it came from), so local time is subtracted as is. For example, effectiveTTR
        // 1,000,000 at local time 900,000 leaves 100,000 ms, which is at least MINIMUM_TIME, so a
        // bundle is built.
        long ttr = effectiveTTR - System.currentTimeMillis();

        // 59,999 ms left gives null and 60,000 gives a bundle; a deadline already passed also
        // gives null.
        if (ttr < MINIMUM_TIME) {
            return null;
        } else {
            return new TimeBundle(ttr);
        }

    }

    /**
     * Returns the ms to wait, or -1 to skip. With a 10,000 first delay and a 60,000 frequency: a
     * call at 0 waits 10,000 and sets the next time to 10,000; a call at 5,000 gives -1; a call at
     * 30,000 has diff 20,000 and gives -1; a call at 75,000 gives 0 and moves the next time to
     * 75,000.
     */
    private long getTTRDisplayDelayTime() {
        long delay = -1;

        if (!firstTTRShown) {
            LPMobileLog.d(TAG, "TTR First message in the session");
            firstTTRShown = true;
            mNextTTRUpdate = System.currentTimeMillis() + mTtrFirstTimeDelay;
            delay = mTtrFirstTimeDelay;
        } else {

            long now = System.currentTimeMillis();
            long diff = now - mNextTTRUpdate;

            if (diff > 0) {
                delay = 0;
                if (diff < mTTRFrequency) {
                    return -1;
                } else {
                    mNextTTRUpdate = now;
                }
            }
        }
        LPMobileLog.d(TAG, "TTR delay " + delay);

        return delay;
    }

    /**
     * Drops the queued display and the deadline but leaves the off-hours state unchanged.
     */
    public void cancelAll() {
        removeLastTTRCallback();
        resetEffectiveTTR();
    }

    @Override
    public void clear() {
        // Resets only the stored preferences; the in-memory fields keep their values until a new
        // instance loads them.
        PreferenceManager.getInstance().setLongValue(TILL_WHEN_OFF_HOURS, mTargetId, -1);
        PreferenceManager.getInstance().setLongValue(TTR_VALUE, mTargetId, -1);
        PreferenceManager.getInstance().setLongValue(DELAY_TILL_WHEN, mTargetId, -1);
        PreferenceManager.getInstance().setLongValue(EFFECTIVE_TTR, mTargetId, -1);
        PreferenceManager.getInstance().setLongValue(MANUAL_TTR, mTargetId, -1);
    }

    @Override
    public void shutDown() {
        // Shutting down cancels any pending display and resets the deadline.
        cancelAll();
    }

}
