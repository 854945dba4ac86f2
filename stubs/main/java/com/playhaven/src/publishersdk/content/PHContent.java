/*
 * Stand-in for the PlayHaven SDK's PHContent (ad service, served by no registry here): the content
 * that a placement shows.
 */
package com.playhaven.src.publishersdk.content;

public class PHContent {
    private final String placement;

    PHContent(String placement) {
        this.placement = placement;
    }

    public String toString() {
        return "PlayHaven content for placement \"" + placement + "\"";
    }
}
