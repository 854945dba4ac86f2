/*
 * Stand-in for the PlayHaven SDK's PHPurchase (ad service, served by no registry here): the type of
 * the purchase callback, which this stand-in never makes.
 */
package com.playhaven.src.publishersdk.content;

public class PHPurchase {
}
