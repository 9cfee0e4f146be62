/*
 * Holds a single Boolean result, which can be null as well as true or false.
 */
package com.solrodor.racingcourier.json.wrapper;

import java.io.Serializable;

/**
 * 校验身份证是否一致
 *
 */
public class BCheckIdcardWrapper implements Serializable {

	public Boolean success;
}
