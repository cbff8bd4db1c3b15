/*
 * Callback that receives a picked vk.api Group object.
 */
package com.sydatec.vk.interfaces;

import vk.api.Group;

public interface OnGroupReturn {

    void PickedGroup(Group group);
}
