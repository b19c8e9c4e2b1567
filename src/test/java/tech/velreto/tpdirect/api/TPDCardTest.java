/*
 * Robolectric tests of TPDCard's local validation and of prime requests sent to StubServer. setUp
 * resets the server, points the TPDSetup singleton at the new application, initialises it for the
 * sandbox with APP_ID and APP_KEY, and registers the same pair on the server so that prime
 * requests are accepted. listen clears the four result fields and attaches callbacks that fill
 * them. Answers arrive on the main thread, so await idles the main looper until a prime or a
 * status appears. assertFailure then checks that no prime came and that the status and message
 * match exactly.
 */
package tech.velreto.tpdirect.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Year;

import stubserver.StubServer;
import tech.velreto.tpdirect.api.TPDCard.CardType;
import tech.velreto.tpdirect.callback.TPDCardGetPrimeSuccessCallback;
import tech.velreto.tpdirect.callback.TPDGetPrimeFailureCallback;
import tech.velreto.tpdirect.callback.dto.TPDCardInfoDto;
import tech.velreto.tpdirect.callback.dto.TPDMerchantReferenceInfoDto;

@RunWith(RobolectricTestRunner.class)
public class TPDCardTest {
    private static final int APP_ID = 10001;
    private static final String APP_KEY = "sandbox-app-key";
    private static final String PRIME_PATH = "/directpay/getprimeforapp";
    private static final String VISA = "4242424242424242";
    private static final String AMEX = "378282246310005";
    /**
     * A two-digit year five years ahead keeps the expiry valid; for example 2024 + 5 = 2029 gives
     * "29".
     */
    private static final String YEAR = String.format("%02d", (Year.now().getValue() + 5) % 100);

    private Context context;
    /**
     * Kept as an Integer so that null means the failure callback has not fired.
     */
    private Integer status;
    private String message;
    private String prime;
    private TPDCardInfoDto cardInfo;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        context = RuntimeEnvironment.getApplication();
        TPDSetup.getInstance(context);
        TPDSetup.initInstance(context, APP_ID, APP_KEY, TPDServerType.Sandbox);
        StubServer.addApp(APP_ID, APP_KEY);
    }

    private static StringBuffer sb(String s) {
        // Null passes through, so that validate sees a missing field.
        return s == null ? null : new StringBuffer(s);
    }

    private static TPDCardValidationResult validate(String number, String month, String year, String ccv) {
        return TPDCard.validate(sb(number), sb(month), sb(year), sb(ccv));
    }

    private TPDCard listen(TPDCard card) {
        // Clearing first lets a second request in the same test wait for its own answer instead of
        // the previous one.
        status = null;
        message = null;
        prime = null;
        cardInfo = null;
        return card.onSuccessCallback(new TPDCardGetPrimeSuccessCallback() {
            @Override
            public void onSuccess(String p, TPDCardInfoDto info, String cardIdentifier, TPDMerchantReferenceInfoDto ref) {
                prime = p;
                cardInfo = info;
            }
        }).onFailureCallback(new TPDGetPrimeFailureCallback() {
            @Override
            public void onFailure(int s, String msg) {
                status = s;
                message = msg;
            }
        });
    }

    /** Asks for a prime for this card and waits (at most 10 s) for the answer on the main thread. */
    private void createToken(String number) throws InterruptedException {
        listen(new TPDCard(context, sb(number), sb("12"), sb(YEAR), sb("123"))).createToken("UNKNOWN");
        await();
    }

    private void await() throws InterruptedException {
        // The loop stops as soon as either callback fires; after 10 s it returns quietly and
        // leaves the assertions to fail.
        for (int i = 0; i < 200 && prime == null && status == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private void assertFailure(int expectedStatus, String expectedMessage) {
        assertNull(prime);
        assertEquals(Integer.valueOf(expectedStatus), status);
        assertEquals(expectedMessage, message);
    }

    @Test
    public void validateTellsTheCardTypeFromThePrefix() {
        assertEquals(CardType.Visa, validate("4", null, null, null).getCardType());
        assertEquals(CardType.MasterCard, validate("51", null, null, null).getCardType());
        assertEquals(CardType.MasterCard, validate("2221", null, null, null).getCardType());
        assertEquals(CardType.AmericanExpress, validate("37", null, null, null).getCardType());
        assertEquals(CardType.JCB, validate("3528", null, null, null).getCardType());
        assertEquals(CardType.UnionPay, validate("62", null, null, null).getCardType());
        // "35" alone is not enough to choose a type, while "3528" is JCB.
        assertEquals(CardType.Unknown, validate("35", null, null, null).getCardType());
        assertEquals(CardType.Unknown, validate(null, null, null, null).getCardType());
    }

    @Test
    public void validateChecksLuhnAndTheLengthOfTheCardType() {
        assertTrue(validate(VISA, null, null, null).isCardNumberValid());
        assertTrue(validate(AMEX, null, null, null).isCardNumberValid());
        // A 19-digit UnionPay number is accepted, while the 12-digit one below is too short.
        assertTrue(validate("6200000000000000000", null, null, null).isCardNumberValid());
        // Changing the last digit of a valid number breaks the Luhn check.
        assertFalse(validate("4242424242424241", null, null, null).isCardNumberValid());
        assertFalse(validate("4222222222222", null, null, null).isCardNumberValid());
        // An American Express prefix with 16 digits has the wrong length for its type.
        assertFalse(validate("3782822463100052", null, null, null).isCardNumberValid());
        assertFalse(validate("620000000005", null, null, null).isCardNumberValid());
        // Spaces are not stripped, so a grouped number fails.
        assertFalse(validate("4242 4242 4242 4242", null, null, null).isCardNumberValid());
        assertFalse(validate(null, null, null, null).isCardNumberValid());
    }

    @Test
    public void validateChecksTheExpiryMonthAndYear() {
        // Months 1 to 12 are accepted with or without a leading zero; the year must have two
        // digits, so "2030" fails.
        assertTrue(validate(null, "1", YEAR, null).isExpiryDateValid());
        assertTrue(validate(null, "09", YEAR, null).isExpiryDateValid());
        assertTrue(validate(null, "12", YEAR, null).isExpiryDateValid());
        assertFalse(validate(null, "0", YEAR, null).isExpiryDateValid());
        assertFalse(validate(null, "00", YEAR, null).isExpiryDateValid());
        assertFalse(validate(null, "13", YEAR, null).isExpiryDateValid());
        assertFalse(validate(null, "12", "2030", null).isExpiryDateValid());
        assertFalse(validate(null, "12", null, null).isExpiryDateValid());
    }

    @Test
    public void validateWantsThreeCcvDigitsAndFourForAmericanExpress() {
        assertTrue(validate(VISA, null, null, "123").isCCVValid());
        assertFalse(validate(VISA, null, null, "1234").isCCVValid());
        assertTrue(validate(AMEX, null, null, "1234").isCCVValid());
        assertFalse(validate(AMEX, null, null, "123").isCCVValid());
        // A non-digit fails, and so does a missing CCV.
        assertFalse(validate(VISA, null, null, "12a").isCCVValid());
        assertFalse(validate(VISA, null, null, null).isCCVValid());
    }

    @Test
    public void createTokenGetsAPrimeWithTheCardInfo() throws Exception {
        createToken(VISA);
        assertNull(message, status);
        assertNotNull(prime);
        assertFalse(prime.isEmpty());
        // The card info carries the first six digits as the BIN and the last four.
        assertEquals("424242", cardInfo.getBinCode());
        assertEquals("4242", cardInfo.getLastFour());
    }

    @Test
    public void formGetsAPrimeOnceItsEntriesAreValid() throws Exception {
        TPDForm form = new TPDForm(context);
        // Entries go in child order (number, month, year, CCV); the two-digit CCV makes the form
        // invalid.
        String[] entries = {"5555555555554444", "01", YEAR, "12"};
        for (int i = 0; i < entries.length; i++) {
            ((EditText) form.getChildAt(i)).setText(entries[i]);
        }
        TPDCard card = listen(TPDCard.setup(form));
        card.getPrime();
        // On an invalid form getPrime reports no failure and sends nothing.
        assertNull(status);
        assertTrue(StubServer.primeRequests().isEmpty());

        ((EditText) form.getChildAt(3)).setText("123");
        card.getPrime();
        await();
        assertNull(message, status);
        assertNotNull(prime);
        assertEquals("555555", cardInfo.getBinCode());
        assertEquals("4444", cardInfo.getLastFour());
    }

    @Test
    public void offlineFailsWithMinus3AndClearsTheCard() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        StringBuffer number = sb(VISA);
        // No await: the offline failure is reported at once.
        listen(new TPDCard(context, number, sb("12"), sb(YEAR), sb("123"))).createToken("UNKNOWN");
        assertFailure(-3, "Internet Unavailable");
        // The failure also empties the caller's number buffer, so the card number does not stay in
        // memory.
        assertEquals(0, number.length());
    }

    @Test
    public void badParametersFailWith88004AndSendNothing() throws Exception {
        // The number fails Luhn, so the failure comes before any request.
        createToken("4242424242424241");
        assertFailure(88004, "Parameter Wrong Format");
        assertTrue(StubServer.primeRequests().isEmpty());
    }

    @Test
    public void getPrimeWithoutAFormFailsWith88007() {
        // Built directly rather than through setup(form), so it has no form.
        listen(new TPDCard(context, sb(VISA), sb("12"), sb(YEAR), sb("123"))).getPrime();
        assertFailure(88007, "Input form not set");
    }

    @Test
    public void theServersStatusAndMessageArePassedOn() throws Exception {
        // This pair was never registered on the server, which answers with its own status and
        // message.
        TPDSetup.initInstance(context, 777, "unknown-key", TPDServerType.Sandbox);
        createToken(VISA);
        assertFailure(StubServer.STATUS_UNKNOWN_APP, "Unknown app id or app key");
    }

    @Test
    public void aPinningMismatchSendsNoCard() throws Exception {
        StubServer.serveWrongPin(true);
        // With the certificate mismatch the request fails before any card data is recorded by the
        // server.
        createToken(VISA);
        assertEquals(Integer.valueOf(1005), status);
        assertTrue(message, message.contains("Certificate pinning failure"));
        assertTrue(StubServer.primeRequests().isEmpty());
    }

    @Test
    public void nonOkAnswersFail() throws Exception {
        // A 500 answer yields 1005 with the code in the message, while a 201 answer yields 1004.
        StubServer.breakNext(PRIME_PATH, 500, "down");
        createToken(VISA);
        assertEquals(Integer.valueOf(1005), status);
        assertTrue(message, message.contains("500"));

        StubServer.breakNext(PRIME_PATH, 201, "{}");
        createToken(VISA);
        assertFailure(1004, "Connection exception (http status code: {201})");
    }

    @Test
    public void answersThatAreNotAPrimeFail() throws Exception {
        // A body that is not JSON yields 1006; JSON with status 0 but no prime yields -4.
        StubServer.breakNext(PRIME_PATH, 200, "<html>busy</html>");
        createToken(VISA);
        assertFailure(1006, "Response data error");

        StubServer.breakNext(PRIME_PATH, 200, "{\"status\":0,\"msg\":\"Success\"}");
        createToken(VISA);
        assertFailure(-4, "Unknown Error");
    }
}
