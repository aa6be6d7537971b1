/*
 * Cloud-stored record that pairs a user with a card type. The type is saved as its string value
 * under "card_type" and parsed back the same way as in Card, with UNKNOWN for unmatched strings.
 */
package com.teltevia.friend.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

import java.util.Locale;

@AVClassName("CardHistory")
public class CardHistory extends AVObject {

    public CardHistory() {
        super();
    }

    public CardHistory(User user, Card.CardType cardType) {
        super();
        this.setUser(user);
        this.setCardType(cardType);
    }

    public Card.CardType getCardType() {
        try {
            return Card.CardType.valueOf(this.getString("card_type").replace("card_", "").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {

        }
        return Card.CardType.UNKNOWN;
    }

    public void setCardType(Card.CardType cardType) {
        this.put("card_type", cardType.value());
    }

    /**
     * No cached field: the user is resolved through getAVUser on every call.
     */
    public User getUser() {
        return this.getAVUser("user", User.class);
    }

    public void setUser(User user) {
        this.put("user", user);
    }

}
