package com.pelteria.cafe.dphwalletmobilesdk;

/**
 * Public type in this package that declares no members.
 */
public class Dphwalletinit {}
