/*
 * Shared constant: the four tier names, in the order the array gives.
 */
package com.fenroren.tsugunai;

public abstract class Const {

	public static final String[] Tiers = {"bronze", "silver", "gold", "platinum"};
}
