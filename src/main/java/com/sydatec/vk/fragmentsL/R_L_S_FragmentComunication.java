/*
 * Declares an empty class with no fields or methods.
 */
package com.sydatec.vk.fragmentsL;

public class R_L_S_FragmentComunication {

}
