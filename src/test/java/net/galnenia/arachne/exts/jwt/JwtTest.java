package net.galnenia.arachne.exts.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * Signs tokens and verifies them again, HMAC and RSA, and refuses tampered ones.
 */
class JwtTest {

    public static class UserPayload extends JwtPayload {
        private String user;

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }
    }

    private static UserPayload payload(String user) {
        UserPayload payload = new UserPayload();
        payload.setUser(user);
        return payload;
    }

    /** The token with its payload replaced by another user's, the signature kept. */
    private static String tamper(String token, String user) throws Exception {
        String[] parts = token.split("\\.");
        String json = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8).replace("alice", user);
        String forged = Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        return parts[0] + "." + forged + "." + parts[2];
    }

    @Test
    void hmacSignAndVerify() throws Exception {
        Jwt<UserPayload> jwt = new Jwt<>(payload("alice"), JwtAlg.HS256, "secret");
        jwt.refresh(60);
        String token = jwt.getToken();

        Jwt<UserPayload> read = new Jwt<>(UserPayload.class, token, "secret");
        assertTrue(read.verify());
        assertEquals("alice", read.getPayload().getUser());
        assertEquals(jwt.getPayload().getExp().getTime() / 1000, read.getPayload().getExp().getTime() / 1000);
        assertFalse(read.isTimeout());

        assertFalse(new Jwt<>(UserPayload.class, token, "other").verify());
        assertFalse(new Jwt<>(UserPayload.class, tamper(token, "mallory"), "secret").verify());
        assertThrows(JwtException.class, () -> new Jwt<>(UserPayload.class, "abc.def", "secret"));
    }

    @Test
    void hmacSha512SignAndVerify() throws Exception {
        Jwt<UserPayload> jwt = new Jwt<>(payload("alice"), JwtAlg.HS512, "secret");
        jwt.refresh(60);
        assertTrue(new Jwt<>(UserPayload.class, jwt.getToken(), "secret").verify());
    }

    @Test
    void rsaSignAndVerify() throws Exception {
        KeyPair keyPair = Jwt.generateKey(JwtAlg.RS256);
        Jwt<UserPayload> jwt = new Jwt<>(payload("alice"), JwtAlg.RS256, keyPair.getPrivate());
        jwt.refresh(-1);
        String token = jwt.getToken();

        Jwt<UserPayload> read = new Jwt<>(UserPayload.class, token, keyPair.getPublic());
        assertTrue(read.verify());
        assertTrue(read.isTimeout());
        assertFalse(new Jwt<>(UserPayload.class, tamper(token, "mallory"), keyPair.getPublic()).verify());
        assertFalse(new Jwt<>(UserPayload.class, token, Jwt.generateKey(JwtAlg.RS256).getPublic()).verify());
    }
}
