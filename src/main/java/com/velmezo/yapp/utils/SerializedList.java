/*
 * An ArrayList of any element type, declared Serializable and adding no members.
 */
package com.velmezo.yapp.utils;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializedList<E> extends ArrayList<E> implements Serializable {}
