/*
 * Declares the callback interfaces through which asynchronous requests report back to their
 * caller. Every interface has onError(Error) for failure; most add a completion method carrying
 * the result, and some report dismissal, cancellation, picked friends or gamer-tag suggestions.
 * Those directly in this interface are marked @PublicAPI, while those in the nested __private
 * class are for internal callers. Dialog.showBankUi shows one in use, turning a service status
 * into onError or onDismiss.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

@PublicAPI
public interface IRalnevanHttpResponseHandler {
	
	/**
	 * Login separates cancellation (onCancel, with no argument) from failure (onError), so
	 * implementers must handle both as well as onComplete with the logged-in User.
	 */
	@PublicAPI
    public static interface OnLoginResponseHandler {
        public void onComplete(User loggedInUser);

        public void onCancel();
        
        public void onError(Error reason);
    }

	@PublicAPI
    public static interface OnGetUserResponseHandler {
        public void onComplete(User user);
        
        public void onError(Error reason);
    }

	/**
	 * Used for dialogs with no result value: the end of the dialog arrives as onDismiss, which
	 * Dialog.showBankUi calls for any status other than error.
	 */
	@PublicAPI
    public static interface OnDialogResponseHandler {
        public void onDismiss();

        public void onError(Error reason);
    }

	@PublicAPI
    public static interface OnOpenUserProfileResponseHandler {
        public void onDismiss();

        public void onError(Error reason);
    }
	
	/**
	 * Both onPicked and onInviteSent deliver friends as a list of id strings rather than User
	 * objects, while onDismiss carries no list.
	 */
	@PublicAPI
	public static interface OnFriendPickerResponseHandler {
		public void onPicked(List<String> friendIds);

        public void onInviteSent(List<String> friendIds);

        public void onDismiss();

        public void onError(Error reason);
	}

	/**
	 * There is no completion method, so only failures reach the implementer.
	 */
	@PublicAPI
    public static interface OnShowBalanceButtonResponseHandler {
        public void onError(Error reason);
    }

	@PublicAPI
    public static interface OnGetUsersResponseHandler {
        /**
         * The page of users and its PageOptionsResult arrive together in one call, so both are
         * read in onComplete.
         */
        public void onComplete(List<User> friends, PageOptionsResult newPageOptions);
        
        public void onError(Error reason);
    }

	@PublicAPI
    public static interface OnAuthorizeTokenResponseHandler {
        public void onComplete(String tokenUrl);
        
        public void onError(Error reason);
    }

	/**
	 * This handler and the two below use the concrete HashMap and ArrayList types, so code
	 * invoking them must supply those exact classes, not just any Map or List.
	 */
	@PublicAPI
    public static interface OnGetAppDataResponseHandler {
        public void onComplete(HashMap<String,String> hashMap);
        
        public void onError(Error reason);
    }

	@PublicAPI
    public static interface OnUpdateAppDataResponseHandler {
        public void onComplete(ArrayList<String> updatedKeys);
        
        public void onError(Error reason);
    }
    
	@PublicAPI
    public static interface OnDeleteAppDataResponseHandler {
        public void onComplete(ArrayList<String> deletedKeys);
        
        public void onError(Error reason);
    }

	@PublicAPI
    public static interface OnCheckBlacklistResponseHandler {
        public void onComplete(PageOptionsResult pageOptionsResult);
        
        public void onError(Error reason);
    }

	@PublicAPI
    public static interface OnCheckProfanityResponseHandler {
        public void onComplete(boolean isProfane);
        
        public void onError(Error reason);
    }
    
	/**
	 * A class nested in an interface is implicitly public and static, so these interfaces are
	 * reached as IRalnevanHttpResponseHandler.__private.Name with no instance needed; the public
	 * static modifiers on interface members are likewise implied.
	 */
	@PrivateAPI
    class __private {
    	
    	/**
    	 * There are two non-error outcomes: onSuggestions, with a collection of alternative tags,
    	 * and onSuccess, which carries no data.
    	 */
    	@PrivateAPI
        public static interface OnValidateGamerTagResponseHandler {
            public void onSuggestions(Collection<String> gamerTagSuggestions);
            
            public void onSuccess();
            
            public void onError(Error reason);
        }
		
    	@PrivateAPI
        public static interface OnLinkUserResponseHandler {
    		public void onSuccess();
    		
    		public void onError(Error reason);
    	}

    	@PrivateAPI
        public static interface OnIsBlockedUserResponseHandler {
    		public void onComplete(boolean isBlocked);
    		
    		public void onError(Error reason);
        }

    	@PrivateAPI
        public static interface OnValidateEmailResponseHandler {
        	public void onSuccess();
        	
        	public void onError(Error reason);
        }

    	@PrivateAPI
        public static interface OnSendFriendInviteToEmailIfPossibleResponseHandler {
            public void onComplete();
            
            public void onError(Error reason);
        }
    	
    	@PrivateAPI
        public static interface OnSignMeUpResponseHandler {
            public void onComplete(User user);
            
            public void onError(Error reason); 
        }

    	/**
    	 * A single-leaderboard result uses this handler, and lists of leaderboards use the two
    	 * below.
    	 */
    	@PrivateAPI
        public static interface OnGetLeaderboardResponseHandler {
        	public void onComplete(GameLeaderboard leaderboard);
        	
        	public void onError(Error reason);
        }

    	@PrivateAPI
        public static interface OnGetLeaderboardsResponseHandler {
        	public void onComplete(List<GameLeaderboard> leaderboard);
        	
        	public void onError(Error reason);
        }

        public static interface OnGetAllLeaderboardsResponseHandler {
        	public void onComplete(List<GameLeaderboard> leaderboards);
        	
        	public void onError(Error reason);
        }

    	/**
    	 * Top scores and friends' scores share the same List<Score> signature but are distinct
    	 * types, so an implementation of one cannot be passed where the other is expected.
    	 */
    	@PrivateAPI
        public static interface OnGetTopScoresListResponseHandler {
        	public void onComplete(List<Score> scoreList);
        	
        	public void onError(Error reason);
        }

    	@PrivateAPI
        public static interface OnGetFriendsScoresListResponseHandler {
        	public void onComplete(List<Score> scoreList);
        	
        	public void onError(Error reason);
        }

    	@PrivateAPI
        public static interface OnGetScoreResponseHandler {
        	public void onComplete(Score score);
        	
        	public void onError(Error reason);
        }

    	/**
    	 * Updating delivers the resulting Score, while deletion below completes with no value.
    	 */
    	@PrivateAPI
        public static interface OnUpdateCurrentUserScoreResponseHandler {
            public void onComplete(Score score);
            
            public void onError(Error reason);
        }

    	@PrivateAPI
        public static interface OnDeleteCurrentUserScoreResponseHandler {
            public void onComplete();
            
            public void onError(Error reason);
        }
    }

}
