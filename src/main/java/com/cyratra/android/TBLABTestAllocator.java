/*
 * Assigns the user to one group of an A/B test chosen by configuration flags, and optionally draws
 * three extra A/B picks used for an allocation-testing event. The constructor subscribes to the
 * config manager, and nothing is allocated until onReady runs. onReady reads the flags, clears a
 * stored group when both tests are off, restores whether the testing event was already sent,
 * allocates, and then unsubscribes. Allocation reuses a group stored in shared preferences;
 * otherwise it hashes a fresh random UUID with SHA-256, picks a group from bits of the hash, and
 * stores it. The group is exposed through getters and added to TemplateJS requests.
 */
package com.cyratra.android;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.cyratra.android.global_components.TBLOnReadyListener;
import com.cyratra.android.global_components.configuration.TBLConfigManager;
import com.cyratra.android.utils.TBLLogger;
import com.cyratra.android.utils.TBLSharedPrefUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

public class TBLABTestAllocator implements TBLOnReadyListener {

    /**
     * Query parameter name under which addAllocatedUserGroupToRequest sends the allocated group
     * value.
     */
    public static final String TRC_EVI_KEY = "trc_evi";

    private static final String TAG = TBLABTestAllocator.class.getSimpleName();

    /**
     * Group values that are stored in shared preferences and sent as the query parameter, two per
     * test; the getters compare against them by equals.
     */
    private static final String TEST_GROUP_ONLINE_TEMPLATE = "20684|2|26125";
    private static final String TEST_GROUP_OFFLINE_TEMPLATE = "20684|2|26126";

    private static final String TEST_GROUP_PRELOAD_ENABLED = "20366|2|25701";
    private static final String TEST_GROUP_PRELOAD_DISABLED = "20366|2|25700";

    /**
     * Labels for the three allocation-testing picks; they are never stored as the user's real
     * group.
     */
    private static final String TEST_GROUP_A_FOR_SUPPLY_FEATURE_EVENT = "A";
    private static final String TEST_GROUP_B_FOR_SUPPLY_FEATURE_EVENT = "B";

    /**
     * Keys of the inner JSON object built by getAllocatedUserGroupsForAllocationTesting, nested
     * under the "t" key.
     */
    private static final String SUPPLY_FEATURE_EVENT_THREAD_SAFE_RANDOM_KEY = "tsr";
    private static final String SUPPLY_FEATURE_EVENT_RANDOM_KEY = "r";
    private static final String SUPPLY_FEATURE_EVENT_SECURE_ANDROID_ID_KEY = "said";
    private static final String SUPPLY_FEATURE_EVENT_VALUE_KEY = "t";

    /**
     * A nextDouble() result in [0, 1) below this value gives group A, otherwise B, so each random
     * pick is close to an even split.
     */
    private static final double TEST_GROUP_THRESHOLD = 0.5D;
    /**
     * Returned by getLastByteFromHash for an empty hash; masked bytes lie in 0..255, so -1 cannot
     * clash with a real byte.
     */
    private static final int NO_LAST_BYTE_VALUE = -1;
    private static final String MESSAGE_DIGEST_ALGORITHM = "SHA-256";
    private static final String NO_ALLOCATED_GROUP_MESSAGE = "NO_VALUE";
    private static final String TEMPLATE_TEST_GROUP = "templateTestGroup";
    private static final String PRELOAD_TEST_GROUP = "preloadTestGroup";
    private static final String SHOULD_ENABLE_TEMPLATE_TEST_KEY = "shouldEnableTemplateTest";
    private static final String SHOULD_ENABLE_PRELOAD_TEST_KEY = "shouldEnablePreloadTest";
    private static final String SHOULD_ENABLE_ALLOCATION_TESTING_KEY = "shouldEnableAllocationTesting";

    /**
     * Seeded with the construction time and used only for the "r" testing pick.
     */
    private final Random mRandom;
    private boolean mIsAllocationEnabledForTemplateTest;
    private boolean mIsAllocationEnabledForPreloadTest;
    private final Context mApplicationContext;
    private final TBLConfigManager mConfigManager;
    /**
     * Stays null if SHA-256 is unavailable, and getHashFromIdentifier then returns an empty array,
     * which both allocation paths check for.
     */
    private MessageDigest mMessageDigest;
    /**
     * Null until onReady restores or allocates a group; it stays null when both tests are disabled
     * or configuration fails.
     */
    private String mAllocatedTestGroupForUser = null;
    private String mAllocatedGroupUsingThreadSafeRandom;
    private String mAllocatedGroupUsingUsingRandom;
    private String mAllocatedUserGroupUsingAndroidID;
    private boolean mIsAllocationTestingEnabled = false;
    private boolean mDidSendAllocationTestingEvent = false;

    /**
     * Subscribes first, so onReady or onError arrives later; until then both test flags are false
     * and getAllocatedUserGroup returns null.
     */
    public TBLABTestAllocator(Context applicationContext, TBLConfigManager configManager) {
        mApplicationContext = applicationContext;
        mConfigManager = configManager;
        mConfigManager.subscribeToConfigurationChanges(this);
        mRandom = new Random(System.currentTimeMillis());
        try {
            mMessageDigest = MessageDigest.getInstance(MESSAGE_DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            TBLLogger.d(TAG, e.getLocalizedMessage());
        }
    }

    public boolean getIsAllocationEnabled() {
        return mIsAllocationEnabledForTemplateTest || mIsAllocationEnabledForPreloadTest;
    }

    public boolean isUserAllocatedToUseOfflineTemplate() {
        return mIsAllocationEnabledForTemplateTest && mAllocatedTestGroupForUser.equals(TEST_GROUP_OFFLINE_TEMPLATE);
    }

    /**
     * Unlike the offline-template check, this one tolerates a null or empty group and returns
     * false for it.
     */
    public boolean isUserAllocatedToPreloadDisabledGroup() {
        return mIsAllocationEnabledForPreloadTest && !TextUtils.isEmpty(mAllocatedTestGroupForUser) && mAllocatedTestGroupForUser.equals(TEST_GROUP_PRELOAD_DISABLED);
    }

    /**
     * @return The allocated group or null if allocation is disabled
     */
    public String getAllocatedUserGroup() {
        return mAllocatedTestGroupForUser;
    }

    /**
     * Does nothing when no group is allocated; otherwise adds a single trc_evi=<group> parameter
     * to the request.
     */
    public void addAllocatedUserGroupToRequest(TemplateJS templateJS) {
        if (mAllocatedTestGroupForUser == null) {
            return;
        }
        templateJS.addCustomQueryParams(new HashMap<String, String>() {{
            put(TRC_EVI_KEY, mAllocatedTestGroupForUser);
        }});
    }

    /**
     * Order matters: disabled tests skip allocation but may still draw testing picks; a stored
     * group is reused as is; only a user without a stored group gets a new hash-based allocation.
     */
    private void allocateUserInGroup(Context context) {
        if (isAllocationDisabled()) {
            TBLLogger.d(TAG, "Allocation is disabled. Skipping allocation.");
            if (mIsAllocationTestingEnabled && !mDidSendAllocationTestingEvent) {
                allocateUserInGroupForTesting();
            }
            return;
        }

        // Because the stored group wins, a user keeps the same group across launches until onReady
        // removes it when both tests are turned off.
        String allocatedTestGroupFromSharedPref = TBLSharedPrefUtil.getAllocatedTestGroup(context);
        if (!TextUtils.isEmpty(allocatedTestGroupFromSharedPref)) {
            mAllocatedTestGroupForUser = allocatedTestGroupFromSharedPref;

            // Marks the testing event as sent without drawing picks, so
            // shouldSendAllocationTestEvent stays false for users who already had a group.
            if (mIsAllocationTestingEnabled) {
                setDidSendAllocationTestingEvent();
            }

            return;
        }

        String allocatedTestGroup;
        // A new random UUID on each fresh allocation; persistence comes only from the
        // shared-preference value, not from a stable ID.
        UUID userUUID = generateUUID();
        byte[] userUUIDHash = getHashFromIdentifier(userUUID.toString());

        if (isUserAllocationEnabledForAllTests()) {
            // An empty hash means no digest was available: it returns without storing anything, so
            // the group stays null.
            if (userUUIDHash.length == 0) {
                return;
            }

            // The lowest bit of the first hash byte picks the test, the second bit picks the group within it
            int firstByteOfHash = Byte.toUnsignedInt(userUUIDHash[0]);
            // Example: first byte 0x06 = 6 has bit 0 clear, so it goes to the template test; 6 & 2
            // = 2 gives the offline template. First byte 0x01 goes to the preload test; 1 & 2 = 0
            // gives preload enabled.
            int secondBitOfFirstByte = firstByteOfHash & 2;
            String testGroup = ((firstByteOfHash & 1) == 0) ? TEMPLATE_TEST_GROUP : PRELOAD_TEST_GROUP;

            if (testGroup.equals(PRELOAD_TEST_GROUP)) {
                allocatedTestGroup = (secondBitOfFirstByte == 0) ? TEST_GROUP_PRELOAD_ENABLED : TEST_GROUP_PRELOAD_DISABLED;
            } else if (testGroup.equals(TEMPLATE_TEST_GROUP)) {
                allocatedTestGroup = (secondBitOfFirstByte != 0) ? TEST_GROUP_OFFLINE_TEMPLATE : TEST_GROUP_ONLINE_TEMPLATE;
            } else {
                // Should never reach here
                return;
            }
        } else {
            // Used when only one test is enabled: the user gets a group of that test, picked by the
            // last hash byte, or by the UUID's hash code when the hash is empty.
            int userHashLastByte = getLastByteFromHash(userUUIDHash);
            if (userHashLastByte == NO_LAST_BYTE_VALUE) {
                // for the edge case where the user ID has no "byte" value
                userHashLastByte = Math.abs(userUUID.hashCode());
            }
            // Exactly one flag is on here, because both-off returned earlier and both-on took the
            // other branch. Example: last byte 0xB3 = 179 is odd, giving preload disabled or
            // offline template.
            if (mIsAllocationEnabledForPreloadTest) {
                allocatedTestGroup = (userHashLastByte % 2 == 0) ? TEST_GROUP_PRELOAD_ENABLED : TEST_GROUP_PRELOAD_DISABLED;
            } else {
                allocatedTestGroup = (userHashLastByte % 2 == 0) ? TEST_GROUP_ONLINE_TEMPLATE : TEST_GROUP_OFFLINE_TEMPLATE;
            }
        }

        // Persisted before the field is set, so later launches reuse this group through the
        // shared-preference branch.
        TBLSharedPrefUtil.setAllocatedTestGroup(context, allocatedTestGroup);

        // Testing picks are drawn only for newly allocated users or when both tests are disabled,
        // and only until the event is marked sent.
        if (mIsAllocationTestingEnabled && !mDidSendAllocationTestingEvent) {
            allocateUserInGroupForTesting();
        }

        TBLLogger.d(TAG, "Allocated user group is " + allocatedTestGroup);

        mAllocatedTestGroupForUser = allocatedTestGroup;
    }

    @Override
    public void onReady() {
        mIsAllocationEnabledForTemplateTest = mConfigManager.getConfigValue(SHOULD_ENABLE_TEMPLATE_TEST_KEY, false);
        mIsAllocationEnabledForPreloadTest = mConfigManager.getConfigValue(SHOULD_ENABLE_PRELOAD_TEST_KEY, false);

        // Runs before allocateUserInGroup, so a stale group is not picked up again when both tests
        // are off.
        if (shouldRemoveUserAllocationFromSharedPreferences(mIsAllocationEnabledForTemplateTest, mIsAllocationEnabledForPreloadTest)) {
            // Both tests are off, so drop the stored allocation
            TBLSharedPrefUtil.removeAllocatedTestGroup(mApplicationContext);
        }

        mIsAllocationTestingEnabled = mConfigManager.getConfigValue(SHOULD_ENABLE_ALLOCATION_TESTING_KEY, false);

        if (!mIsAllocationTestingEnabled) {
            // Remove so that we can send the allocation testing event again the next time we enable it
            TBLSharedPrefUtil.removeAllocationTestingEventSent(mApplicationContext);
        } else {
            // Restores the sent flag from shared preferences so the testing event goes out at most
            // once across launches while testing stays enabled.
            mDidSendAllocationTestingEvent = TBLSharedPrefUtil.getAllocationTestingEventSent(mApplicationContext);
        }

        // Allocation must follow the flag reads above, because every branch depends on them.
        allocateUserInGroup(mApplicationContext);

        // Unsubscribing after the first callback means configuration is read once per instance,
        // and later changes do not re-allocate.
        mConfigManager.unsubscribeFromConfigurationChanges(this);
    }

    @Override
    public void onError(String errorMessage) {
        if (!TextUtils.isEmpty(errorMessage)) {
            TBLLogger.d(TAG, "There was an error getting the configuration " + errorMessage);
        }
        mConfigManager.unsubscribeFromConfigurationChanges(this);
    }

    /**
     * Builds {"t": {"tsr": ..., "r": ..., "said": ...}}, using NO_VALUE for any pick not drawn; if
     * a put fails, the object returned may be empty.
     */
    public JSONObject getAllocatedUserGroupsForAllocationTesting() {
        JSONObject eventValue = new JSONObject();

        try {
            JSONObject root = new JSONObject();
            root = root
                    .put(SUPPLY_FEATURE_EVENT_THREAD_SAFE_RANDOM_KEY, mAllocatedGroupUsingThreadSafeRandom == null ? NO_ALLOCATED_GROUP_MESSAGE : mAllocatedGroupUsingThreadSafeRandom)
                    .put(SUPPLY_FEATURE_EVENT_RANDOM_KEY, mAllocatedGroupUsingUsingRandom == null ? NO_ALLOCATED_GROUP_MESSAGE : mAllocatedGroupUsingUsingRandom)
                    .put(SUPPLY_FEATURE_EVENT_SECURE_ANDROID_ID_KEY, mAllocatedUserGroupUsingAndroidID == null ? NO_ALLOCATED_GROUP_MESSAGE : mAllocatedUserGroupUsingAndroidID);

            eventValue.put(SUPPLY_FEATURE_EVENT_VALUE_KEY, root);
        } catch (Exception e) {
            TBLLogger.d(TAG, e.getLocalizedMessage());
        }

        return eventValue;
    }

    /**
     * Requires at least one drawn pick, so it stays false until allocateUserInGroupForTesting has
     * run.
     */
    public boolean shouldSendAllocationTestEvent() {
        return mIsAllocationTestingEnabled
                && !mDidSendAllocationTestingEvent
                && (mAllocatedGroupUsingThreadSafeRandom != null || mAllocatedGroupUsingUsingRandom != null || mAllocatedUserGroupUsingAndroidID != null);
    }

    /**
     * Persisting the flag lets onReady restore it, and onReady clears it again when testing is
     * switched off.
     */
    public void setDidSendAllocationTestingEvent() {
        mDidSendAllocationTestingEvent = true;
        TBLSharedPrefUtil.setAllocationTestingEventSent(mApplicationContext);
    }

    /* Private Methods */

    private UUID generateUUID() {
        return UUID.randomUUID();
    }

    /**
     * Draws three independent picks. If the Android ID is null, it returns before the third,
     * leaving that pick null (NO_VALUE in the JSON). Example: Android ID hash last byte 0x10 = 16
     * is even, giving A.
     */
    private void allocateUserInGroupForTesting() {
        double randomThreadSafeDouble = ThreadLocalRandom.current().nextDouble();
        mAllocatedGroupUsingThreadSafeRandom = (randomThreadSafeDouble < TEST_GROUP_THRESHOLD) ? TEST_GROUP_A_FOR_SUPPLY_FEATURE_EVENT : TEST_GROUP_B_FOR_SUPPLY_FEATURE_EVENT;

        double randomDouble = mRandom.nextDouble();
        mAllocatedGroupUsingUsingRandom = (randomDouble < TEST_GROUP_THRESHOLD) ? TEST_GROUP_A_FOR_SUPPLY_FEATURE_EVENT : TEST_GROUP_B_FOR_SUPPLY_FEATURE_EVENT;

        String userAndroidID = Settings.Secure.getString(mApplicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (userAndroidID == null) {
            return;
        }

        byte[] androidIdHash = getHashFromIdentifier(userAndroidID);
        int userHashLastByte = getLastByteFromHash(androidIdHash);
        int prefix;
        if (userHashLastByte == NO_LAST_BYTE_VALUE) {
            // for the edge case where the android ID has no "byte" value
            prefix = Math.abs(userAndroidID.hashCode());
        } else {
            prefix = userHashLastByte;
        }

        mAllocatedUserGroupUsingAndroidID = (prefix % 2 == 0) ? TEST_GROUP_A_FOR_SUPPLY_FEATURE_EVENT : TEST_GROUP_B_FOR_SUPPLY_FEATURE_EVENT;
    }

    /**
     * Returns an empty array when there is no digest or the input is empty; digest() also resets
     * the shared MessageDigest after each call.
     */
    private byte[] getHashFromIdentifier(String userID) {
        if (mMessageDigest == null || TextUtils.isEmpty(userID)) {
            return new byte[0];
        }
        return mMessageDigest.digest(userID.getBytes(StandardCharsets.UTF_8));
    }

    private boolean isAllocationDisabled() {
        return !mIsAllocationEnabledForTemplateTest && !mIsAllocationEnabledForPreloadTest;
    }

    private int getLastByteFromHash(byte[] userHash) {
        if (userHash.length != 0) {
            // Masking with 0xFF turns the signed byte into 0..255; for example byte -1 becomes
            // 255, which is odd.
            return userHash[userHash.length - 1] & 0xFF;
        }
        return NO_LAST_BYTE_VALUE;
    }

    private boolean isUserAllocationEnabledForAllTests() {
        return mIsAllocationEnabledForPreloadTest && mIsAllocationEnabledForTemplateTest;
    }

    /**
     * True only when both tests are off and a non-empty group is stored.
     */
    private boolean shouldRemoveUserAllocationFromSharedPreferences(boolean isTemplateTestEnabled, boolean isPreloadTestEnabled) {
        String allocatedTestGroupFromSharedPref = TBLSharedPrefUtil.getAllocatedTestGroup(mApplicationContext);
        return !isTemplateTestEnabled && !isPreloadTestEnabled && !TextUtils.isEmpty(allocatedTestGroupFromSharedPref);
    }
}
