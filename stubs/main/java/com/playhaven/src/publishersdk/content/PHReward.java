/*
 * Stand-in for the PlayHaven SDK's PHReward (ad service, served by no registry here): the type of
 * the reward callback, which this stand-in never makes.
 */
package com.playhaven.src.publishersdk.content;

public class PHReward {
}
