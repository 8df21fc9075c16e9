/*
 * Bridges Dart method calls to the wallet kit and to the wallet server. onMethodCall builds a
 * result holder and a CallListener for each call, then starts the matching kit operation. The kit
 * reports back through that listener, either with a request payload, which post sends to the
 * server on a background thread and feeds back through processPayload, or with a completion,
 * cancel or error that answers Dart. The activity field, set by the activity callbacks, and url,
 * set by DPHinit, are shared by all calls, so every branch needs an attached activity and the
 * server calls need DPHinit first.
 */
package com.pelteria.cafe.dphwalletmobilesdk;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileWalletKit.SSMobileWalletBindCardListener;
import my.com.elnefen.SSMobileWalletKit.SSMobileWalletKit;
import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;
import my.com.elnefen.SSMobileWalletKit.util.NullArgumentException;
import my.com.elnefen.SSMobileWalletKit.vo.SSBindCardVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSCardInfoVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSCardVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSConfigVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSDesignVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSResponseVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSSyncDataVO;

/**
 * Flutter plug-in over the wallet kit. Dart calls DPHinit, DPHBindCard, DPHBarCode, DPHSyncData
 * and DPHRemoveCard on the channel "dphwalletmobilesdk"; each is answered once with the Gson JSON
 * of its result holder. Every request payload the kit hands back is posted to the wallet server
 * given to DPHinit, and the server's answer goes back to the kit.
 */
public class Dphwalletinit implements FlutterPlugin, MethodCallHandler, ActivityAware {

    private static final String CHANNEL_NAME = "dphwalletmobilesdk";

    /**
     * One Gson instance serves the plug-in and every CallListener, which reach it through the
     * enclosing instance.
     */
    private final Gson gson = new Gson();
    private MethodChannel channel = null;
    private Activity activity = null;
    /** Wallet server address given to DPHinit; the later calls post to it. */
    private String url = null;

    // ********************************************
    //
    // Flutter plug-in life cycle
    //
    // ********************************************
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // Dart must open a MethodChannel with the same name on the same engine for its calls to
        // reach onMethodCall.
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Removing the handler stops the engine from delivering further calls to this plug-in once
        // it is detached.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Until an activity is attached again this stays null, and every branch of onMethodCall
        // dereferences it.
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    // ********************************************
    //
    // Dart calls
    //
    // ********************************************
    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Read once for all methods; it is null when Dart omits the argument, and the kit can then
        // reject the call with NullArgumentException.
        final String memberId = call.argument("memberId");
        switch (call.method) {
            case "DPHinit":
                // Stored before the kit is called, so it stays set even if initialize fails; a
                // later DPHinit replaces it for all later posts.
                url = call.argument("url");
                final InitResult initResult = new InitResult();
                SSConfigVO config = new SSConfigVO();
                config.setApplicationContext(activity.getApplicationContext());
                try {
                    // Any payload the kit raises during initialize goes through the listener's
                    // post to the url just stored.
                    SSMobileWalletKit.initialize(activity, call.argument("applicationKey"), memberId, config,
                            new CallListener(result, initResult, memberId) {
                                @Override
                                public void onResponseCompletion(SSResponseVO response) {
                                    initResult.success = true;
                                    initResult.memberID = text(response.getMemberId());
                                    answer(initResult);
                                }
                            });
                } catch (NullArgumentException e) {
                    // The kit threw synchronously, so no listener callback follows and Dart gets
                    // the untouched holder with success false.
                    answerFailure(result, initResult);
                }
                break;
            case "DPHBindCard":
                final BindCardResult bindCardResult = new BindCardResult();
                SSDesignVO design = new SSDesignVO();
                design.setParentActivity(activity);
                try {
                    SSMobileWalletKit.bindCard(activity, memberId, design, new CallListener(result, bindCardResult, memberId) {
                        @Override
                        public void onResponseCompletion(SSResponseVO response) {
                            // The bind card answer (pac or 3-D Secure) only opens the next screen;
                            // the OTP answer carries the bound card.
                            SSCardVO card = ((SSBindCardVO) response).getCard();
                            // Without a card nothing is answered, and the Dart call stays open
                            // until the OTP answer, an error or a cancel arrives.
                            if (card != null) {
                                bindCardResult.success = true;
                                bindCardResult.MaskedPAN = text(card.getMaskedPAN());
                                bindCardResult.IssuerName = text(card.getIssuerName());
                                bindCardResult.CardID = text(card.getCardId());
                                answer(bindCardResult);
                            }
                        }

                        @Override
                        public void onError(SSError error) {
                            // A wrong (8001) or expired (8002) code keeps the OTP screen open for
                            // another try or a resend.
                            if (!"8001".equals(error.getCode()) && !"8002".equals(error.getCode())) {
                                // Every other code answers Dart through the base onError; codes
                                // "8001" and "8002" return here without answering.
                                super.onError(error);
                            }
                        }

                        @Override
                        public void SSMobileWalletKitDidCancelBindCard() {
                            // Once the bound card has been answered, result is null and this does
                            // nothing; before that, Dart gets the holder with success false.
                            answer(bindCardResult);
                        }
                    });
                } catch (NullArgumentException e) {
                    answerFailure(result, bindCardResult);
                }
                break;
            case "DPHBarCode":
                final BarCodeResult barCodeResult = new BarCodeResult();
                final String cardId = call.argument("cardId");
                try {
                    SSMobileWalletKit.requestBarcodeData(activity, cardInfo(memberId, cardId),
                            new CallListener(result, barCodeResult, memberId) {
                                // This override replaces the base version that posts the payload,
                                // so the string the kit passes in is the barcode itself.
                                @Override
                                public void onRequestCompletion(String barcode) {
                                    // No server is involved: the kit hands out a stored barcode.
                                    barCodeResult.success = true;
                                    barCodeResult.BarCode = barcode;
                                    // The ID echoes the cardId argument from Dart, not a value
                                    // returned by the kit.
                                    barCodeResult.CardID = cardId;
                                    answer(barCodeResult);
                                }
                            });
                } catch (NullArgumentException e) {
                    answerFailure(result, barCodeResult);
                }
                break;
            case "DPHSyncData":
                final SyncDataResult syncDataResult = new SyncDataResult();
                try {
                    SSMobileWalletKit.syncData(activity, memberId, new CallListener(result, syncDataResult, memberId) {
                        @Override
                        public void onResponseCompletion(SSResponseVO response) {
                            // Set before the list check, so a null card list still answers success
                            // true with an empty CardList.
                            syncDataResult.success = true;
                            if (((SSSyncDataVO) response).getCardList() != null) {
                                for (SSCardVO card : ((SSSyncDataVO) response).getCardList()) {
                                    CardClass cardClass = new CardClass();
                                    cardClass.CardID = text(card.getCardId());
                                    cardClass.IssuerName = text(card.getIssuerName());
                                    cardClass.MaskedPAN = text(card.getMaskedPAN());
                                    cardClass.vToken = text(card.getvToken());
                                    cardClass.IsInvVhcMember = text(card.getIsInvVhcMember());
                                    cardClass.CobrandCCInfo = text(card.getCobrandCCInfo());
                                    cardClass.ExpiryDat = text(card.getExpiryDate());
                                    cardClass.Status = text(card.getStatus());
                                    // Cards keep the order in which the kit lists them.
                                    syncDataResult.CardList.add(cardClass);
                                }
                            }
                            answer(syncDataResult);
                        }
                    });
                } catch (NullArgumentException e) {
                    answerFailure(result, syncDataResult);
                }
                break;
            case "DPHRemoveCard":
                final RemoveCardResult removeCardResult = new RemoveCardResult();
                try {
                    SSMobileWalletKit.removeCard(activity, cardInfo(memberId, call.argument("cardId")),
                            new CallListener(result, removeCardResult, memberId) {
                                @Override
                                public void onResponseCompletion(SSResponseVO response) {
                                    removeCardResult.success = true;
                                    removeCardResult.memberID = text(response.getMemberId());
                                    // The card ID is read from the kit's response rather than
                                    // copied from the cardId argument.
                                    removeCardResult.CardID = text(((SSBindCardVO) response).getCard().getCardId());
                                    answer(removeCardResult);
                                }
                            });
                } catch (NullArgumentException e) {
                    answerFailure(result, removeCardResult);
                }
                break;
            default:
                // Unknown method names get Flutter's not-implemented reply rather than a JSON
                // holder.
                result.notImplemented();
        }
    }

    /**
     * Builds the kit's card argument with only the member and card IDs filled in; other card
     * fields stay at their defaults.
     */
    private static SSCardInfoVO cardInfo(String memberId, String cardId) {
        SSCardVO card = new SSCardVO();
        card.setCardId(cardId);
        SSCardInfoVO cardInfo = new SSCardInfoVO();
        cardInfo.setMemberId(memberId);
        cardInfo.setCard(card);
        return cardInfo;
    }

    /**
     * Gson leaves out null fields by default, so mapping null to "" keeps every key present in the
     * JSON that Dart reads.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    /** The holder is answered as it stands, success false: the kit refused the call's arguments. */
    private void answerFailure(Result result, Object holder) {
        // Uses success rather than an error reply, so Dart always receives JSON and has to check
        // its success flag.
        result.success(gson.toJson(holder));
    }

    /**
     * Kit listener of one Dart call. It posts every request payload to the wallet server off the
     * main thread, with the loading view shown, and gives the answer back to the kit. The call is
     * answered once: on the completion its subclass picks, or with the kit's message on an error.
     */
    private abstract class CallListener implements SSMobileWalletBindCardListener {
        /**
         * Not final, because answer sets it to null after the first reply.
         */
        private Result result;
        /**
         * Kept so that errors and payload failures can still answer with this call's own holder
         * type.
         */
        private final Object holder;
        private final String memberId;

        CallListener(Result result, Object holder, String memberId) {
            this.result = result;
            this.holder = holder;
            this.memberId = memberId;
        }

        void answer(Object value) {
            // Clearing result after the first reply drops any later completion, cancel or error
            // for the same call instead of replying to Dart twice.
            if (result != null) {
                result.success(gson.toJson(value));
                result = null;
            }
        }

        private void post(final String payload) {
            // Shown before the thread starts and dismissed on the UI thread once the server reply
            // arrives, so it covers the whole round trip.
            LoadingViewDialog.startLoadingView(activity, 0);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread because the request blocks until a reply or the
                    // connect timeout; the value is null on any failure or non-200 status.
                    final String answer = HTTPHandler.getInstance().httpRequest(url, payload, true);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dismissed before processPayload, so any screen the kit opens next is
                            // not covered by the loading view.
                            LoadingViewDialog.stopLoadingView();
                            try {
                                // Passing CallListener.this sends the kit's follow-up, whether a
                                // completion, an error or another payload to post, back to this
                                // same call.
                                SSMobileWalletKit.processPayload(activity, answer, memberId, CallListener.this);
                            } catch (NullArgumentException e) {
                                // The local string named answer does not hide the method, so this
                                // calls answer and replies to Dart with success false.
                                answer(holder);
                            }
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onError(SSError error) {
            // The holder keeps success false and gets the kit's message.
            JsonObject failure = gson.toJsonTree(holder).getAsJsonObject();
            // addProperty replaces the existing message key rather than adding a second one, and
            // the holder object itself is left unchanged.
            failure.addProperty("message", text(error.getMessage()));
            answer(failure);
        }

        @Override
        public void onRequestCompletion(String payload) {
            // Default for every kit request of this call: the payload goes to the server;
            // DPHBarCode overrides it.
            post(payload);
        }

        @Override
        public void SSMobileWalletKitDidSubmitBindCard(String payload) {
            post(payload);
        }

        @Override
        public void SSMobileWalletKitDidSubmitOTP(String payload) {
            post(payload);
        }

        @Override
        public void SSMobileWalletKitDidResendOTP(String payload) {
            post(payload);
        }

        /**
         * Empty by default; each Dart call's subclass overrides it where a completion should
         * answer Dart.
         */
        @Override
        public void onResponseCompletion(SSResponseVO response) {
        }

        /**
         * Left empty, like the other callbacks below, so these kit events neither post nor answer
         * Dart.
         */
        @Override
        public void onErrorDialogDismissed(SSMobileWalletKitPayloadType payloadType, SSError error) {
        }

        @Override
        public void SSMobileWalletKitShouldSyncData() {
        }

        @Override
        public void SSMobileWalletKitDidCancelBindCard() {
        }

        @Override
        public void SSMobileWalletKitDidDismissScreen(SSMobileWalletKitPayloadType payloadType, SSError error) {
        }
    }
}
