/*
 * Declares AcServiceJB as a subclass of AcService with no added members or overrides.
 */
package com.jalrero.missedmessageflasher;

public class AcServiceJB extends AcService {}
