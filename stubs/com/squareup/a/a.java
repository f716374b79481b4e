package com.squareup.a;

/**
 * Stand-in for an obfuscated library class that can't be had: it holds only the shared instance
 * that AndromoApplication reads from the static field {@code a}.
 */
public class a {

	public static final a a = new a();
}
