/* Stand-in for the push SDK, which no registry serves: it keeps this device's push state itself. */
package com.alibaba.sdk.android.push;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps all push state in this object's fields and answers each callback at once, before the
 * method returns, with no call to the push server as the real SDK makes. A failed unbind or remove
 * reports the stub's own "INVALID_STATE" code, and the notification sound and icon setters only
 * store their argument.
 */
public class CloudPushService {
    private boolean channelOn = true;
    private String account;
    private String phoneNumber;
    private String doNotDisturb;
    private final Map<String, Set<String>> tags = new HashMap<>();
    private final Set<String> aliases = new TreeSet<>();
    private String soundPath;
    private Bitmap largeIcon;
    private int smallIcon;

    /** Answers from the state: the response on success, else a failure that names the state. */
    private static void answer(CommonCallback callback, boolean ok, Object response) {
        if (ok) {
            callback.onSuccess(String.valueOf(response));
        } else {
            callback.onFailed("INVALID_STATE", String.valueOf(response));
        }
    }

    public void turnOnPushChannel(CommonCallback callback) {
        channelOn = true;
        checkPushChannelStatus(callback);
    }

    public void turnOffPushChannel(CommonCallback callback) {
        channelOn = false;
        checkPushChannelStatus(callback);
    }

    public void checkPushChannelStatus(CommonCallback callback) {
        answer(callback, true, channelOn ? "on" : "off");
    }

    public void bindAccount(String account, CommonCallback callback) {
        this.account = account;
        answer(callback, true, account);
    }

    public void unbindAccount(CommonCallback callback) {
        answer(callback, account != null, account);
        account = null;
    }

    /** Tags are kept per target; for the alias target (3) per alias too. */
    public void bindTag(int target, String[] tags, String alias, CommonCallback callback) {
        Set<String> bound = this.tags.computeIfAbsent(target == 3 ? "3:" + alias : "" + target, k -> new TreeSet<>());
        bound.addAll(Arrays.asList(tags));
        answer(callback, true, bound);
    }

    public void unbindTag(int target, String[] tags, String alias, CommonCallback callback) {
        Set<String> bound = this.tags.get(target == 3 ? "3:" + alias : "" + target);
        answer(callback, bound != null && bound.removeAll(Arrays.asList(tags)), bound);
    }

    public void addAlias(String alias, CommonCallback callback) {
        aliases.add(alias);
        answer(callback, true, aliases);
    }

    public void removeAlias(String alias, CommonCallback callback) {
        answer(callback, aliases.remove(alias), aliases);
    }

    public void setNotificationSoundFilePath(String path) {
        soundPath = path;
    }

    public void setNotificationLargeIcon(Bitmap bitmap) {
        largeIcon = bitmap;
    }

    public void setNotificationSmallIcon(int icon) {
        smallIcon = icon;
    }

    public void setDoNotDisturb(int startHour, int startMinute, int endHour, int endMinute, CommonCallback callback) {
        doNotDisturb = String.format("%02d:%02d-%02d:%02d", startHour, startMinute, endHour, endMinute);
        answer(callback, true, doNotDisturb);
    }

    public void closeDoNotDisturbMode() {
        doNotDisturb = null;
    }

    public void bindPhoneNumber(String phoneNumber, CommonCallback callback) {
        this.phoneNumber = phoneNumber;
        answer(callback, true, phoneNumber);
    }

    public void unbindPhoneNumber(CommonCallback callback) {
        answer(callback, phoneNumber != null, phoneNumber);
        phoneNumber = null;
    }
}
