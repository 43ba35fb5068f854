/*
 * Holds a friend's id, display name and picture URL, copied from the user inside a Rave contact.
 */
package com.telvator.ttcocos.tidaltownapp;

import co.ravesocial.sdk.core.RaveContact;
import co.ravesocial.sdk.core.RaveUser;

class FriendStruct {
    String id;
    String name;
    String imageLink;

    String getId() {
        return id;
    }

    String getName() {
        return name;
    }

    String getImageLink() {
        return imageLink;
    }

    /**
     * Returns null if either the contact or its user is null, so callers must check the result;
     * otherwise the user's Rave id becomes the id.
     */
    static FriendStruct createWithRaveContact(RaveContact rawContact) {
        if (rawContact == null) return null;

        RaveUser rawUser = rawContact.getUser();
        if (rawUser == null) return null;

        FriendStruct friend = new FriendStruct();
        friend.id = rawUser.getRaveId();
        friend.name = rawUser.getDisplayName();
        friend.imageLink = rawUser.getPictureURL();

        return friend;
    }

}
