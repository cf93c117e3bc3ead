/*
 * Test-side reach into the stand-in's billing service: the stand-in never marks a payment paid by
 * itself, so a test that needs coins to arrive marks one payment paid here, by its ref.
 */
package server;

public final class PaidByTest {
    private PaidByTest() {}

    /** Marks the payment with this ref paid; the next /api/recharge/status credits its coins. */
    public static void pay(String ref) throws Exception {
        Wallet.payments.get(ref).put("status", "paid");
    }
}
