// Part of the stand-in server (see StandInServer): its accounts, sessions, captchas and SMS codes, in memory.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Store {
    public static final int FAMILY = 1;
    public static final int DOCTOR = 2;

    /** An account; the password is kept only as a salted SHA-256 hash. */
    public static class User {
        public final int userId;
        public final int userType;
        public String countryCode;
        public String phone;
        String salt;
        String passwordHash;
        public String accessToken;
        public String nickname;
        public String avatarKey;
        public Integer provinceId, cityId, districtId;
        public String provinceText, cityText, districtText;
        public String address;
        public String hospitalName;
        public String title;
        /** The module switches of /customer|doctor/module/get, by their JSON keys. */
        public final Map<String, Integer> modules = new HashMap<>();

        User(int userId, int userType) {
            this.userId = userId;
            this.userType = userType;
        }
    }

    private final List<User> users = new ArrayList<>();
    /** imageKey → captcha text. */
    final Map<String, String> captchas = new java.util.LinkedHashMap<>();
    /** countryCode + "-" + phone → SMS code. */
    final Map<String, String> smsCodes = new HashMap<>();
    private int nextUserId = 10001;

    public synchronized User user(String countryCode, String phone) {
        for (User user : users) {
            if (user.phone.equals(phone) && user.countryCode.equals(countryCode)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User user(int userId) {
        for (User user : users) {
            if (user.userId == userId) {
                return user;
            }
        }
        return null;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users);
    }

    synchronized User byToken(String id, String token) {
        if (id == null || token == null) {
            return null;
        }
        for (User user : users) {
            if (String.valueOf(user.userId).equals(id) && token.equals(user.accessToken)) {
                return user;
            }
        }
        return null;
    }

    /** Creates an account; the nickname starts as the phone's last four digits. */
    public synchronized User addUser(int userType, String countryCode, String phone, String password) {
        User user = new User(nextUserId++, userType);
        user.countryCode = countryCode;
        user.phone = phone;
        user.nickname = (userType == DOCTOR ? "医生" : "用户") + phone.substring(Math.max(0, phone.length() - 4));
        setPassword(user, password);
        users.add(user);
        return user;
    }

    synchronized void removeUser(User user) {
        users.remove(user);
    }

    void setPassword(User user, String password) {
        user.salt = Long.toHexString(Double.doubleToLongBits(Math.random()));
        user.passwordHash = hash(user.salt, password);
    }

    boolean checkPassword(User user, String password) {
        return password != null && user.passwordHash.equals(hash(user.salt, password));
    }

    /** The SMS code last sent to the phone (the stand-in sends no SMS; tests read it here). */
    public synchronized String smsCode(String countryCode, String phone) {
        return smsCodes.get(countryCode + "-" + phone);
    }

    /** The text of a captcha image (tests read it here instead of looking at the image). */
    public synchronized String captcha(String imageKey) {
        return captchas.get(imageKey);
    }

    /** The text of the captcha issued last. */
    public synchronized String lastCaptcha() {
        String last = null;
        for (String text : captchas.values()) {
            last = text;
        }
        return last;
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
