package com.torriza.vei.util;

/**
 * Marks the package of messages.properties for itec.util.Messages.
 */
public class Resources
{
}
