/*
 * Stand-in for the PlayHaven SDK's PHPublisherContentRequest (ad service, served by no registry
 * here): fetches a placement's content and shows it as a plain dialog over the activity, telling the
 * delegate on the main thread as each step happens.
 */
package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.app.AlertDialog;

import com.playhaven.src.common.PHAPIRequest;

import java.util.Hashtable;

public class PHPublisherContentRequest extends PHAPIRequest {
    private final ContentDelegate delegate;
    private final String placement;
    private final Hashtable<String, String> additionalParams = new Hashtable<String, String>();
    private PHContent content = null;

    public PHPublisherContentRequest(Activity activity, ContentDelegate delegate, String placement) {
        super(activity);
        this.delegate = delegate;
        this.placement = placement;
    }

    public Hashtable<String, String> getAdditionalParams() {
        return additionalParams;
    }

    /** Fetches the content; once it is ready the request is marked "preload" = "1". */
    public void preload() {
        // Only a missing token or secret can refuse a request here, and it is checked when preload
        // or send is called; nothing goes to a server, so unlike the PlayHaven SDK no network
        // failure ever reaches the delegate.
        final String reason = refusal();
        mainHandler.post(() -> {
            if (!failed(reason)) {
                content = new PHContent(placement);
                additionalParams.put("preload", "1");
            }
        });
    }

    public void send() {
        final String reason = refusal();
        mainHandler.post(() -> {
            if (failed(reason)) {
                return;
            }
            delegate.willGetContent(this);
            if (content == null) {
                content = new PHContent(placement);
            }
            delegate.willDisplayContent(this, content);
            try {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(placement)
                        .setMessage(content.toString())
                        .setPositiveButton("Close", null)
                        .create();
                // Any dismissal, by the Close button or otherwise, reports CloseButton, the only
                // dismiss type this stub defines.
                dialog.setOnDismissListener(d -> delegate.didDismissContent(this, PHDismissType.CloseButton));
                dialog.show();
            } catch (RuntimeException e) {
                if (delegate instanceof FailureDelegate) {
                    ((FailureDelegate) delegate).contentDidFail(this, e);
                }
                return;
            }
            delegate.didDisplayContent(this, content);
        });
    }

    private boolean failed(String reason) {
        if (reason != null && delegate instanceof FailureDelegate) {
            ((FailureDelegate) delegate).didFail(this, reason);
        }
        return reason != null;
    }

    public enum PHDismissType {
        CloseButton
    }

    public interface ContentDelegate {
        void willGetContent(PHPublisherContentRequest request);

        void willDisplayContent(PHPublisherContentRequest request, PHContent content);

        void didDisplayContent(PHPublisherContentRequest request, PHContent content);

        void didDismissContent(PHPublisherContentRequest request, PHDismissType type);
    }

    public interface FailureDelegate {
        void didFail(PHPublisherContentRequest request, String error);

        void contentDidFail(PHPublisherContentRequest request, Exception e);
    }

    public interface RewardDelegate {
        void unlockedReward(PHPublisherContentRequest request, PHReward reward);
    }

    public interface PurchaseDelegate {
        void shouldMakePurchase(PHPublisherContentRequest request, PHPurchase purchase);
    }
}
