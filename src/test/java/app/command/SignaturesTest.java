package app.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SignaturesTest
{
	@Test
	void signedTimeVerifiesAndTamperedDoesNot()
	{
		long time = 1700000000000L;
		String sign = Signatures.sign("user-key", time);

		assertEquals(Long.valueOf(time), Signatures.verifyTimestamp("user-key", sign));

		// another key, or the time part of another signature behind this hash, must not verify
		assertNull(Signatures.verifyTimestamp("other-key", sign));
		String otherTime = Signatures.sign("user-key", time + 1);
		assertNull(Signatures.verifyTimestamp("user-key", sign.substring(0, 32) + otherTime.substring(32)));
	}
}
