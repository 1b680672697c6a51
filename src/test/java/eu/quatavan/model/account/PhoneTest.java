/*
 * Registers a new public user and takes her through the phone step. The SIM's number is offered
 * pre-filled, and a number another user holds is refused. A free number is stored, split into a
 * country prefix and digits, together with an SMS code. A wrong code gives a snackbar, while a
 * made-up incoming SMS carrying the right code, built by sms, completes verification and lands on
 * the home screen as that user.
 */
package eu.quatavan.model.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.quatavan.AppDriver;
import eu.quatavan.FillPhoneActivity;
import eu.quatavan.HomeActivity;
import eu.quatavan.R;
import eu.quatavan.model.session.OtoSession;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** The phone after a public registration: filled (unique), a code sent by SMS, a wrong one refused, the right one read from the SMS. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    @Test
    public void aUniquePhoneIsSavedAndVerifiedWithTheCodeFromTheSmsAfterAWrongOneThenTheUserIsIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.RECEIVE_SMS);
        // The shadowed SIM's network country and line number feed the pre-filled number checked
        // below.
        TelephonyManager sim = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(sim).setNetworkCountryIso("pl");
        shadowOf(sim).setLine1Number("601234567");
        Activity login = AppDriver.tap(LoginTest.loginScreen(), R.id.choose_login_public_container);
        AppDriver.tap(login, R.id.login_dialog_btn_register);
        AppDriver.type(login, R.id.register_edit_name, "Ewa");
        AppDriver.type(login, R.id.register_edit_surname, "Lis");
        AppDriver.type(login, R.id.register_edit_email, "ewa.lis@example.com");
        AppDriver.type(login, R.id.register_edit_password, "tajnehaslo1");
        AppDriver.tap(login, R.id.register_chk_terms);
        Activity phone = AppDriver.tap(login, R.id.register_btn_submit);
        assertEquals(FillPhoneActivity.class, phone.getClass());
        // the number of the SIM, without its country code, is filled in for the network's country
        assertEquals("601 234 567", ((EditText) phone.findViewById(R.id.intl_phone_edit__phone)).getText().toString());

        AppDriver.type(phone, R.id.intl_phone_edit__phone, "+48 600 100 200");
        AppDriver.tap(phone, R.id.get_phone_submit);
        EditText number = phone.findViewById(R.id.intl_phone_edit__phone);
        assertEquals("Phone number is already registered by another user", String.valueOf(number.getError()));

        AppDriver.type(phone, R.id.intl_phone_edit__phone, "+48 601 234 567");
        AppDriver.tap(phone, R.id.get_phone_submit);
        JsonObject ewa = RegisterTest.user(AppDriver.server().stored(), "ewa.lis@example.com");
        assertEquals("48", ewa.get("prePhone").getAsString());
        assertEquals("601234567", ewa.get("phone").getAsString());
        String code = ewa.get("smsCode").getAsString();
        assertTrue(AppDriver.texts(phone).toString(), AppDriver.texts(phone).contains("Verify your phone number to finish signing up. We will send you a code by text message."));

        // A code sure to be wrong yet still five digits: one is added and the result wrapped below
        // 100000, so 12345 becomes 12346 and 99999 becomes 00000.
        AppDriver.type(phone, R.id.verify_phone_code, String.format("%05d", (Integer.parseInt(code) + 1) % 100000));
        phone.findViewById(R.id.verify_phone_submit).performClick();
        assertEquals("The verification code is wrong", AppDriver.snackbar(phone));

        RuntimeEnvironment.getApplication().sendBroadcast(sms("+48500600700", "Your verification code is " + code));
        Activity home = AppDriver.follow(phone);
        assertEquals(HomeActivity.class, home.getClass());
        // Read again from the server, since the ewa object was fetched before verification; its id
        // still names the user now logged in.
        assertTrue(RegisterTest.user(AppDriver.server().stored(), "ewa.lis@example.com").get("phoneVerified").getAsBoolean());
        assertEquals(ewa.get("id").getAsInt(), OtoSession.getInstance().getUser().idUser);
    }

    /** The broadcast a phone sends for an incoming SMS: one GSM SMS-DELIVER PDU with the text in UCS-2. */
    static Intent sms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Address digits go in as semi-octets, and without the plus an odd count gets an F pad, so
        // +48500600700 (length 12) gives 48500600700F, twelve nibbles.
        String digits = from.replace("+", "") + (from.length() % 2 == 0 ? "F" : "");
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts digits, which equals from.length() - 1 only when from starts
        // with one plus followed by digits: 11 here.
        pdu.write(from.length() - 1);
        pdu.write(0x91);
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written nibble-swapped: the pair 4,8 is parsed as hex 84 and stored as
            // byte 0x84.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.writeBytes(new byte[]{0x00, 0x08, 0x52, 0x10, 0x11, 0x21, 0x43, 0x00, 0x00});
        // UTF-16BE gives two bytes per character of this text, and its length goes into a single
        // byte, so the text must stay at most 127 characters for that length to fit.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        // The PDU travels in the pdus extra as a one-element Object array, with format 3gpp, the
        // shape an SMS_RECEIVED broadcast carries.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp");
    }
}
