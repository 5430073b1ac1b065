/*
 * Holds the playlist screen's data. It fetches the current playlist over HTTP into playlistData
 * and errorData, and forwards connection status and socket messages from PlaylistWebSocket. A vote
 * changes the song's count locally first and is then sent over the socket for the venue stored in
 * DB.
 */
package com.jalsatra.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralvovio.framework.FD
import com.google.gson.JsonObject
import com.jalsatra.DB
import com.jalsatra.R
import com.jalsatra.activities.MainActivity
import com.jalsatra.api.JalsatraAPI
import com.jalsatra.api.ResponseHandler
import com.jalsatra.helpers.alerts.RechargeAlert
import com.jalsatra.models.Song
import com.jalsatra.models.Venue
import com.jalsatra.services.PlaylistWebSocket
import javax.inject.Inject
import org.json.JSONObject

class PlaylistViewModel @Inject constructor(private val playlistWebSocket: PlaylistWebSocket) : ViewModel() {

    private val playlistData = MutableLiveData<MutableList<Song>>()
    private val errorData = MutableLiveData<Int?>()
    /**
     * These are the socket's own LiveData instances, so its posts reach observers of the view
     * model directly.
     */
    var connectionStatus = playlistWebSocket.connectionStatus
    var socketMessage = playlistWebSocket.socketMessage


    fun getPlaylist(): LiveData<MutableList<Song>> {
        return playlistData
    }


    fun getError(): LiveData<Int?> {
        return errorData
    }


    /**
     * On success it posts the songs built from the "data" array and clears any earlier error by
     * posting null. On failure it posts a string resource id for observers to show.
     */
    private val playlistResponse: ResponseHandler = object : ResponseHandler() {
        override fun onSuccess(jsonObject: JSONObject) {
            val songsJsonArray = jsonObject.optJSONArray("data")
            playlistData.postValue(Song.initAll(songsJsonArray))
            errorData.postValue(null)
        }

        override fun onFailure(jsonObject: JSONObject) {
            errorData.postValue(R.string.server_problem)
        }
    }

    fun voteTap(song: Song, id: Int) {
        val type: String

        // These checks run before the when. A blocked down-vote is ignored, while a blocked
        // up-vote opens RechargeAlert on MainActivity.self instead of voting.
        if (!song.canVoteDown()) {
            if (id == R.id.vote_down) {
                return//do nothing
            }
        }

        if (!song.canVoteUp()) {
            if (id == R.id.vote_up) {
                RechargeAlert(MainActivity.self).show()
                return
            }
        }
        // The local count changes before sending, and nothing here reverts it if the socket drops
        // the vote. Any other view id returns without sending.
        when (id) {
            R.id.vote_up -> {
                type = "up"
                song.increaseVotes()
            }
            R.id.vote_down -> {
                type = "down"
                song.decreaseVotes()
            }
            else -> return
        }

        val voteObject = JsonObject()
        voteObject.addProperty("playback_id", song.playbackId)
        // venue_id comes from DB.currentVenue, which may differ from the venue id last passed to
        // connectToSocket.
        val venue: Venue = DB.currentVenue
        voteObject.addProperty("venue_id", venue.id)
        playlistWebSocket.sendByWebSocket(voteObject, type)
        FD.print("vote", voteObject)
    }

    fun connectToSocket(venueId: Long) {
        playlistWebSocket.connectToSocket(venueId)
    }


    fun fetchPlaylist(venueId: Long) {
        JalsatraAPI.currentPlaylist(venueId, playlistResponse)
    }

    /**
     * Status codes that PlaylistWebSocket posts into connectionStatus.
     */
    companion object {
        const val SOCKET_STATUS_CONNECTED = 0
        const val SOCKET_STATUS_DISCONNECTED = 1
        const val SOCKET_STATUS_REJECTED = 2
        const val SOCKET_STATUS_FAILED = 3
        const val SOCKET_STATUS_CONNECTING = 4
    }
}
