/*
 * Models a record that links a user to one card type. find loads all of a user's records, trying
 * the network first and falling back to cached results, with the related "friend_obj" object
 * included in the same response. The card type is stored as text and parsed back into
 * Card.CardType when read.
 */
package com.teltevia.friend.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;

import java.util.Locale;

/**
 * UserCard 用户的卡片
 *
 */
@AVClassName("UserCard")
public class UserCard extends AVObject {


    public UserCard() {

    }

    public UserCard(User user, Card.CardType cardType) {
        setUser(user);
        setCardType(cardType);
    }

    public static void find(User user, FindCallback<UserCard> callback) {
        AVQuery<UserCard> query = AVObject.getQuery(UserCard.class);
        query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.whereEqualTo("user", user);
        query.include("friend_obj");
        query.findInBackground(callback);
    }

    public Card.CardType getCardType() {
        Card.CardType cardType;
        try {
            // Strips "card_" and uppercases with a fixed locale to match a constant name, so
            // "card_random" becomes RANDOM. A name with no matching constant becomes UNKNOWN.
            cardType = Card.CardType.valueOf(getString("card_type").replace("card_", "").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            cardType = Card.CardType.UNKNOWN;
        }
        return cardType;
    }

    public void setCardType(Card.CardType cardType) {
        put("card_type", cardType.value());
    }

    public User getUser() {
        return getAVUser("user", User.class);
    }

    public void setUser(User user) {
        put("user", user);
    }

}
