package demo;

import net.galnenia.arachne.HttpMethod;
import net.galnenia.arachne.annotation.ObjectResult;
import net.galnenia.arachne.annotation.Service;

/**
 * A form with an encrypted field: the page encrypts the password with the server's RSA public key
 * (modulus from /demo/Account!!getEncryptModulus.do) and names it in the header "encrypteds"; the
 * server decrypts it before login is called.
 */
@Service
public class Account {

    /**
     * Only a POST reaches login, and the password is compared only after the server has decrypted
     * it.
     */
    @Service(method = HttpMethod.post)
    @ObjectResult
    public String login(String user, String password) {
        // A missing password (null) also fails, since equals is called on the literal.
        return "secret".equals(password) ? "welcome " + user : "wrong password";
    }
}
