/*
 * Callback for a vote action, passing the song and the vote value.
 */
package com.jalsatra.helpers.click;

import com.jalsatra.models.Song;

public interface VoteClick {
	void onClick(Song song, int vote);
}
