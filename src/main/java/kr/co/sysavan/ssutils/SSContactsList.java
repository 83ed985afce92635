/*
 * Loads the device contacts into a shared singleton and hands them to a listener as a dictionary
 * keyed by contact id, a list sorted by name and a list of contacts whose first number looks like
 * a Korean mobile number. inst() creates the singleton and at once starts a MakeListTask through
 * prepare; the task queries contacts, phones and emails in the background, then onPostExecute
 * marks the status Done and reports to the current ListLoadListener. mStatus moves from NotStart
 * to MakingList to Done, and loadListAsync either replays stored results, starts a new load, or
 * only swaps the listener while a load runs. Failures are kept as stack-trace text in ErrorReason
 * and reported after the results.
 */
package kr.co.sysavan.ssutils;

import android.app.Application;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

public class SSContactsList {
	
	private static SSContactsList mInst = null;
	
	private Hashtable<String, ContactItem> DictList = new Hashtable<>();
	private ArrayList<ContactItem> ListSortedByName = new ArrayList<>();
	private ArrayList<ContactItem> ListKoreanMobilePhoneSortedByName = new ArrayList<>();
	
	private String ErrorReason = "";
	
	enum Status { NotStart, MakingList, Done }
	private Status mStatus = Status.NotStart;
	
	/**
	 * Creating the singleton also starts the first load, so contacts are read on first access even
	 * with no listener set; the results wait until loadListAsync asks for them.
	 */
	public static SSContactsList inst() {
		if(mInst == null) {
			mInst = new SSContactsList();
			mInst.prepare();
		}
		
		return mInst;
	}
	
	public interface TaskListener {
		void onLoadComplete();
	}
	
	public class MakeListTask extends AsyncTask<Long, Long, Long> {
		private Application mApp = null;
		private TaskListener mListener = null;
			
		public void setApp(Application app) {
			mApp = app;
		}
		
		public void setListener(TaskListener t) {
			mListener = t;
		}
		
		private boolean isTrue(String s) {
			final String trimmed = s.trim().toLowerCase();
			return Boolean.parseBoolean(trimmed) || trimmed.equalsIgnoreCase("1");
		}
		
		private String filterPhoneNumberSpecialChar(String s) {
			// Keeps digits only, e.g. "+82 10-1234-5678" becomes "821012345678".
			return s.replaceAll("[^0-9]", "");
		}
		
		
		/**
		 * Works on digits-only numbers: "010..." matches by its first three characters and
		 * "8210..." by its first four; the number must be longer than the prefix, and null or
		 * shorter input gives false.
		 */
		public boolean isKoreanMobilePhoneNumber(String s) {
			boolean ok = false;
			
			if(s != null) {
				final int s_len = s.length();
				if(s_len > 3) {					
					ok = s.substring(0, 3).matches("01[0-9]");
					if(ok) return ok;
				}
				
				if(s_len > 4) {
					ok = s.substring(0, 4).matches("821[0-9]");
				}
			}
			
			return ok;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			
			if(mListener != null) {
				mListener.onLoadComplete();
			}
		}
		
		public String getErrorReason() {
			return ErrorReason;
		}
		
		@Override
		protected Long doInBackground(Long... params) {			
			if(mApp != null) {
				// New collections replace the shared ones, so a reload drops all results from the
				// earlier run and leaves the collections handed out before as they were.
				ErrorReason = "";
				DictList = new Hashtable<>();
				ListSortedByName = new ArrayList<>();
				ListKoreanMobilePhoneSortedByName = new ArrayList<>();
				
				boolean ok = false;
				
				// building dictionary
				try {
					// The whole contact read sits in one try, so any failure stops it, keeps the
					// contacts added so far, stores the stack trace and skips sorting.
					Cursor cursor = mApp.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null);	
					if(cursor != null) {
						while(cursor.moveToNext()) {
							
							// A cancelled task stops reading but still counts as success, so the
							// contacts read so far are sorted.
							if(isCancelled()) break;
							
							ContactItem ci = new ContactItem();
							ci.id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
							ci.name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
							
							String hasPhone = cursor.getString(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
							if(isTrue(hasPhone)) {
								Cursor phones = mApp.getContentResolver().query(Phone.CONTENT_URI, null,  Phone.CONTACT_ID + " = " + ci.id, null, null);
								if(phones != null) {
									while(phones.moveToNext()) {
										String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
										// Numbers are formatted before the emergency check and
										// stored as digits only; phoneNumber keeps the first
										// number that passed.
										phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
										
										if(!PhoneNumberUtils.isEmergencyNumber(phoneNumber)) {
											ci.phoneNumbers.add(filterPhoneNumberSpecialChar(phoneNumber));
										}	
									}
									phones.close();
								}
								
								if(ci.phoneNumbers.size() > 0) ci.phoneNumber = ci.phoneNumbers.get(0);
							}
							
							Cursor emails = mApp.getContentResolver().query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = " + ci.id, null, null);	
							if(emails != null) {
								while(emails.moveToNext()) {
									ci.emails.add(emails.getString(emails.getColumnIndex(Email.DATA)));
								}
								emails.close();
							}
							
							if(ci.emails.size() > 0) ci.email = ci.emails.get(0);
							DictList.put(ci.id, ci);
						}
						
						cursor.close();
					}
					ok = true;
				} catch(Exception e) {
					ErrorReason = SSUtils.makeStackTrace(e);
				}
				
				// building sorted list and korean mobile phone sorted list
				if(ok && DictList.size() > 0) {
					ok = false;
					Iterator<ContactItem> iter = DictList.values().iterator();
					while(iter.hasNext()) {
						ContactItem ci = iter.next();
						ListSortedByName.add(ci);
						
						if(isKoreanMobilePhoneNumber(ci.phoneNumber)) {
							ListKoreanMobilePhoneSortedByName.add(ci);
						}
					}
					
					// 레거시 병합 정렬 사용 설정
		            try {
		                // If setting the property throws, the lists stay filled but unsorted and
		                // the Korean-first step is skipped.
		                System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		                ok = true;
		            } catch(Exception e) {
		            	ErrorReason = SSUtils.makeStackTrace(e);
		    		}
		            
		            // getting sorted
		            if(ok) {
		            	ok = false;
		            	try {
		            		Collections.sort(ListSortedByName, new ContactItemCompare());
							Collections.sort(ListKoreanMobilePhoneSortedByName, new ContactItemCompare());
							ok = true;
						} catch (IllegalArgumentException e) {
							ErrorReason = SSUtils.makeStackTrace(e);
						}
		            	
		            	if(ok) {
		            		ListSortedByName = makeKoreanStyleList(ListSortedByName);
		            		ListKoreanMobilePhoneSortedByName = makeKoreanStyleList(ListKoreanMobilePhoneSortedByName);
		            	}
		            }
				}
			}
			return null;
		}
	}
	
	// 한글 이름을 앞으로, 나머지를 뒤로 배치
	public ArrayList<ContactItem> makeKoreanStyleList(ArrayList<ContactItem> l) {
		ArrayList<ContactItem> korean = new ArrayList<>();
		ArrayList<ContactItem> notKorean = new ArrayList<>();
		
		for(ContactItem ci : l) {
			// Names whose first character is at or above U+AC00, where the Hangul syllable block
			// starts, go first and the rest keep their order behind them, e.g. sorted [Anna, Zoe,
			// 김민수] becomes [김민수, Anna, Zoe]; null or empty names go last.
			if(ci.name != null && ci.name.length() > 0 && ci.name.charAt(0) >= 0xAC00) {
				korean.add(ci);
			} else {
				notKorean.add(ci);
			}
		}
		
		korean.addAll(notKorean);
		return korean;
	}
	
	public interface ListLoadListener {
		void onLoadComplete(Hashtable<String, ContactItem> dicList, ArrayList<ContactItem> sortedByName, ArrayList<ContactItem> koreanMobilePhoneSortedByName);
		void onError(String errorMsg);
	}
	
	public void loadListAsync(ListLoadListener l, boolean forceRefresh) {
		mListener = l;
		if(mListener != null) {
			
			// A forced refresh only resets a finished load; while MakingList it just replaces the
			// listener, and the running load reports to the newest listener only.
			if(forceRefresh && mStatus == Status.Done) {
				mStatus = Status.NotStart;
			}
			
			if(mStatus == Status.Done) {
				// Stored results are delivered at once on the caller's thread, followed by onError
				// when the last load recorded an error.
				mListener.onLoadComplete(DictList, ListSortedByName, ListKoreanMobilePhoneSortedByName);
				if(ErrorReason.length() > 0) {
					mListener.onError(ErrorReason);
				}
			} else if(mStatus == Status.NotStart) {
				prepare();
			}
		}
	}
	
	private MakeListTask mTask = null;
	private ListLoadListener mListener = null;
	
	private void prepare() {
		// Making the list
		if(mStatus == Status.NotStart) {
			mStatus = Status.MakingList;
			mTask = new MakeListTask();
			mTask.setApp(SSUtils.getApp());
			mTask.setListener(new TaskListener() {
				@Override
				public void onLoadComplete() {
					// Done is set before notifying, so a listener calling loadListAsync from its
					// callback gets the stored results instead of a new load.
					mStatus = Status.Done;
					
					if(mListener != null) {
						mListener.onLoadComplete(DictList, ListSortedByName, ListKoreanMobilePhoneSortedByName);
					}
					
					if(mListener != null && ErrorReason.length() > 0) {
						mListener.onError(ErrorReason);
					}
				}
			});
			
			mTask.execute();
		}
	}
	
	public class ContactItem {
		public String id;
		public String name;
		public String phoneNumber;
		public String email;
		public String group;
		public ArrayList<String> phoneNumbers = new ArrayList<>();
		public ArrayList<String> emails = new ArrayList<>();
	}
	
	class ContactItemCompare implements Comparator<ContactItem> {

		@Override
		public int compare(ContactItem lhs, ContactItem rhs) {
			int ret = 0;
				
			if(lhs != null && rhs != null  ) {
				try {
					if(lhs.name != null && rhs.name != null ) {
						ret = lhs.name.compareTo(rhs.name);

					}
				} catch (Exception e) {
					
				}
			}

			return ret;
		}
	}
}
