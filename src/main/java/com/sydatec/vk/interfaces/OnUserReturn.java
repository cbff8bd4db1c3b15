/*
 * Callback that receives a picked vk.api User object.
 */
package com.sydatec.vk.interfaces;

import vk.api.User;

public interface OnUserReturn {

    void PickedUser(User user);
}
