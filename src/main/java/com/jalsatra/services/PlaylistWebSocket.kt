/*
 * Keeps one ActionCable subscription to "VenuesChannel" for a single venue and turns its lifecycle
 * and incoming messages into LiveData for observers. connectToSocket drops any previous
 * subscription, posts CONNECTING, then creates a new subscription whose callbacks post CONNECTED,
 * REJECTED, DISCONNECTED or FAILED and track the venue id. sendByWebSocket and
 * disconnectFromSocket act on whichever subscription was created last. Received messages are
 * converted and handed to observers on the main thread through socketMessage.
 */
package com.jalsatra.services

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.hosopy.actioncable.ActionCableException
import com.hosopy.actioncable.Channel
import com.hosopy.actioncable.Consumer
import com.hosopy.actioncable.Subscription
import com.jalsatra.Config
import com.jalsatra.viewmodels.PlaylistViewModel.Companion.SOCKET_STATUS_CONNECTED
import com.jalsatra.viewmodels.PlaylistViewModel.Companion.SOCKET_STATUS_CONNECTING
import com.jalsatra.viewmodels.PlaylistViewModel.Companion.SOCKET_STATUS_DISCONNECTED
import com.jalsatra.viewmodels.PlaylistViewModel.Companion.SOCKET_STATUS_FAILED
import com.jalsatra.viewmodels.PlaylistViewModel.Companion.SOCKET_STATUS_REJECTED
import javax.inject.Inject
import org.json.JSONObject

class PlaylistWebSocket @Inject constructor(private val consumer: Consumer?) {
    private val TAG = "PlaylistWebSocket"
    private var venueSubscription: Subscription? = null
    /**
     * Venue id of the subscription that last reported connected; -1 means none. Only onConnected
     * sets it, so a subscription that is still pending does not count.
     */
    private var connectedToVenueId: Long = -1

    fun connectToSocket(venueId: Long) {
        // Returns early only when the venue matches and the last status is CONNECTED, so a
        // pending, failed or rejected subscription for the same venue is replaced. Example: after
        // disconnectFromSocket the id is -1, so connectToSocket(7) resubscribes even if the status
        // still reads CONNECTED.
        if (connectedToVenueId == venueId && connectionStatus.value == SOCKET_STATUS_CONNECTED) {
            Log.i(TAG, "connectToSocket: already connected")
            return
        }
        Log.i(TAG, "try to connect")
        // Removal errors are only printed, so a new subscription is still attempted.
        if (venueSubscription != null) {
            Log.i(TAG, "not null")
            try {
                consumer?.subscriptions?.remove(venueSubscription)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        Log.i(TAG, "connecting")
        connectionStatusData.postValue(SOCKET_STATUS_CONNECTING)

        val venuesChannel = Channel("VenuesChannel")
        venuesChannel.addParam("venue_id", venueId)
        // CONNECTING has already been posted, so a missing consumer shows up to observers as
        // FAILED instead of leaving the status at CONNECTING.
        if (consumer == null) {
            connectionStatusData.postValue(SOCKET_STATUS_FAILED)
            return
        }
        val subscription = consumer.subscriptions.create(venuesChannel)
        // Every subscription shares the single messageReceived callback, so messages from any
        // venue end up in socketMessage.
        subscription.onReceived(messageReceived)
        // The callbacks are chained on the same subscription. onConnected records the venue id so
        // that connectToSocket's early return can recognise a live connection.
        subscription.onConnected(object : Subscription.ConnectedCallback {
                    override fun call() {
                        connectionStatusData.postValue(SOCKET_STATUS_CONNECTED)
                        Log.i(TAG, "onConnected")
                        connectedToVenueId = venueId
                    }
                })
                .onRejected {
                    connectionStatusData.postValue(SOCKET_STATUS_REJECTED)
                    Log.i(TAG, "onRejected")
                }
                .onDisconnected {
                    connectionStatusData.postValue(SOCKET_STATUS_DISCONNECTED)
                    Log.i(TAG, "onDisconnected")
                    // Clearing the id makes the next connectToSocket for this venue resubscribe
                    // instead of returning early.
                    connectedToVenueId=-1
                }
                .onFailed { error: ActionCableException ->
                    connectionStatusData.postValue(SOCKET_STATUS_FAILED)
                    Log.i(TAG, "onFailed")

                    error.printStackTrace()
                }
        // Stored only after the callbacks are attached, and sendByWebSocket and
        // disconnectFromSocket act on this latest subscription.
        venueSubscription = subscription
    }

    private var connectionStatusData = MutableLiveData<Int>()
    /**
     * The exposed LiveData and the private mutable field are one object, because also rebinds
     * connectionStatusData to the instance created here and replaces the one from the line above.
     * postValue keeps only the latest value if several are posted before the main thread runs, so
     * observers may skip intermediate states.
     */
    var connectionStatus: LiveData<Int> = MutableLiveData<Int>().also { connectionStatusData = it }

    fun sendByWebSocket(jsonObject: JsonObject, type: String) {
        if(venueSubscription==null){
            Log.i(TAG, "sendByWebSocket: venueSubscription == null")
        }
        // The action name is "vote_" plus type, so type "up" performs "vote_up". When there is no
        // subscription, the vote is dropped after the log.
        venueSubscription?.perform("vote_$type", jsonObject)
    }

    fun disconnectFromSocket() {
        // With no subscription there is nothing to remove, and the venue id is left unchanged.
        if (venueSubscription == null) return

        try {
            consumer?.subscriptions?.remove(venueSubscription)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // No callback follows a removal, so the next connectToSocket call must resubscribe.
        connectedToVenueId = -1
    }

    private val messageReceived: Subscription.ReceivedCallback = object : Subscription.ReceivedCallback {
        override fun call(jsonElement: JsonElement) {
            // Gson's asJsonObject throws if the payload is not a JSON object.
            val jsonObject = jsonElement.asJsonObject
            Log.i("messageReceived", jsonElement.toString())
            val message = Config.convertJson(jsonObject)
            // Each message is handed to the main thread on its own, so observers see every one even
            // when several arrive together.
            Handler(Looper.getMainLooper()).post { socketMessageData.value = message }
        }
    }

    private var socketMessageData = MutableLiveData<JSONObject>()
    /**
     * Uses the same sharing pattern as connectionStatus: socketMessageData is rebound to the
     * instance exposed here.
     */
    var socketMessage: LiveData<JSONObject> = MutableLiveData<JSONObject>().also { socketMessageData = it }

}
