/*
 * Cloud-stored "Card" with a name, description, limit, user count and a type kept as a string.
 * CardType maps each stored string to display resources: an icon, a title, a description text and
 * a color. Writing stores the enum's value(), and reading turns that string back into a constant,
 * falling back to UNKNOWN.
 */
package com.teltevia.friend.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.teltevia.friend.R;

import java.util.Locale;

@AVClassName("Card")
public class Card extends AVObject {

    public Card() {
        super();
    }

    public Card(CardType cardType) {
        super();
        this.setCardType(cardType);
    }

    /**
     * Each constant carries the string saved in the "type" field, plus resource ids and a parsed
     * color int. getCardType relies on every value being "card_" followed by the constant name in
     * lower case; UNKNOWN ("unknown") is the one exception, and it still round-trips because the
     * replace leaves it unchanged.
     */
    public enum CardType {
        UNKNOWN("unknown", R.drawable.avatar_no_sign_up, R.string.n_a, R.string.n_a, android.graphics.Color.parseColor("#666666")),
        RANDOM("card_random", R.drawable.icn_card_random, R.string.card_random, R.string.card_random_description, android.graphics.Color.parseColor("#f6bb42")),
        CITY("card_city", R.drawable.icn_card_city, R.string.card_city, R.string.card_city_description, android.graphics.Color.parseColor("#4fc1e9")),
        HOMETOWN("card_hometown", R.drawable.avatar_no_sign_up, R.string.card_hometown, R.string.card_hometown_description, android.graphics.Color.parseColor("#666666")),
        INTEREST("card_interest", R.drawable.avatar_no_sign_up, R.string.card_interest, R.string.card_interest_description, android.graphics.Color.parseColor("#666666")),
        JOB("card_job", R.drawable.avatar_no_sign_up, R.string.card_job, R.string.card_job_description, android.graphics.Color.parseColor("#666666")),
        SCHOOL("card_school", R.drawable.avatar_no_sign_up, R.string.card_school, R.string.card_school_description, android.graphics.Color.parseColor("#666666")),
        VIP("card_vip", R.drawable.icn_card_vip, R.string.card_vip, R.string.card_vip_description, android.graphics.Color.parseColor("#b06ad8"));

        /**
         * These defaults are always replaced, since every constant passes all five values to the
         * constructor.
         */
        private String value = "";
        private int icon = R.drawable.avatar_no_sign_up;
        private int title = R.string.n_a;
        private int description = R.string.n_a;
        private int color = android.R.color.black;

        CardType(String value, int icon, int title, int description, int color) {
            this.value = value;
            this.icon = icon;
            this.title = title;
            this.description = description;
            this.color = color;
        }

        public String value() {
            return value;
        }

        public int getIcon() {
            return icon;
        }

        public int getTitle() {
            return title;
        }

        public int getDescription() {
            return description;
        }

        public int getColor() {
            return color;
        }

    }

    public String getName() {
        return this.getString("name");
    }

    public void setName(String name) {
        this.put("name", name);
    }

    public String getDescription() {
        return this.getString("description");
    }

    public void setDescription(String description) {
        this.put("description", description);
    }

    public int getLimit() {
        return this.getInt("limit");
    }

    public void setLimit(int limit) {
        this.put("limit", limit);
    }

    public int getUserCount() {
        return this.getInt("user_count");
    }

    public void setUserCount(int user_count) {
        this.put("user_count", user_count);
    }

    /**
     * Strips "card_" and upper-cases the rest, e.g. "card_city" → "city" → "CITY" → CITY.
     * Locale.US keeps "card_interest" from upper-casing to a non-ASCII string under locales such
     * as Turkish. A string that matches no constant, such as "card_other", throws
     * IllegalArgumentException and yields UNKNOWN.
     */
    public CardType getCardType() {
        try {
            return CardType.valueOf(this.getString("type").replace("card_", "").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {

        }
        return CardType.UNKNOWN;
    }

    public void setCardType(CardType cardType) {
        this.put("type", cardType.value());
    }

}
