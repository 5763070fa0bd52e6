/*
 * Checks the DeviceKey rules that UnlockTool2 depends on, building each key from JSON through Gson
 * as registerApp does. Each test covers one rule: the effect window, the use permission, the phone
 * binding and the device-name filter used while scanning.
 */
package com.evvoro.slocksdk.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;

/** Robolectric runs it because DeviceKey logs through android.util.Log. */
@RunWith(RobolectricTestRunner.class)
public class DeviceKeyTest {

    private static DeviceKey key(String json) {
        return new Gson().fromJson(json, DeviceKey.class);
    }

    @Test
    public void effectTimesHonourTheSentinelsAndRethrowBadDates() throws ParseException {
        // Years 1111 and 9999 act as open bounds, so the key is neither early nor late.
        DeviceKey key = key("{start_time: '1111-01-01 00:00:00', expire_time: '9999-01-01 00:00:00'}");
        assertFalse(key.isEKeyBeforeEffectTime());
        assertFalse(key.isEKeyAfterEffectTime());

        // The two checks are independent: a start in the future and an expiry in the past make
        // both true.
        key = key("{start_time: '2999-01-01 00:00:00', expire_time: '2000-01-01 00:00:00'}");
        assertTrue(key.isEKeyBeforeEffectTime());
        assertTrue(key.isEKeyAfterEffectTime());

        // Unparseable dates make both checks throw, which UnlockTool2 reports as timeError.
        DeviceKey bad = key("{start_time: '2020-13-45', expire_time: ''}");
        assertThrows(ParseException.class, bad::isEKeyBeforeEffectTime);
        assertThrows(ParseException.class, bad::isEKeyAfterEffectTime);
    }

    @Test
    public void usePermissionIsTheSecondCharacter() {
        assertTrue(key("{key_types: '01'}").isEkeyHasUsePermission());
        assertFalse(key("{key_types: '10'}").isEkeyHasUsePermission());
        // A single character throws, and UnlockTool2 treats any throw here as no permission.
        assertThrows(StringIndexOutOfBoundsException.class, key("{key_types: '1'}")::isEkeyHasUsePermission);
    }

    @Test
    public void bindingIsCheckedOnlyWhenTheKeyNeedsReceiving() {
        // Without useNeedReceive the stored phone is not compared at all.
        assertTrue(key("{needBindPhone: true, bindPhone: 'p'}").isBindInfoMatch("other", "other"));
        DeviceKey bound = key("{useNeedReceive: true, needBindPhone: true, bindPhone: 'p', needBindImsi: true, bindImsi: 'i'}");
        assertTrue(bound.isBindInfoMatch("p", "i"));
        assertFalse(bound.isBindInfoMatch("p", "x"));
        assertFalse(bound.isBindInfoMatch("x", "i"));
    }

    @Test
    public void deviceIdsNeedTheCasedPrefixAndSixCharacters() {
        // "Slock1" and "Sk1234" pass. "Sk123", one character short, fails, and so does lowercase
        // "slock1".
        assertTrue(DeviceKey.Companion.isValidEvvoroDevice("Slock1"));
        assertTrue(DeviceKey.Companion.isValidEvvoroDevice("Sk1234"));
        assertFalse(DeviceKey.Companion.isValidEvvoroDevice("Sk123"));
        assertFalse(DeviceKey.Companion.isValidEvvoroDevice("slock1"));
    }
}
