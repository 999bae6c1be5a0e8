/*
 * Decodes incoming packets and applies them to the queue's session. Error packets rethrow their
 * carried error unchecked. Reply packets of type 65 become timestamped messages, and type 66 gets
 * a fixed answer. Other packets are dispatched by channel and subtype to presence updates, status
 * texts, typing flags, authorization notices and inbound messages. Message payloads go through
 * processResponse, which locates a TLV block and decodes it per channel, then through
 * postHtmlMessage or postMessage, which clean the text and hand an Event to the session. Several
 * message paths also write acknowledgement packets back through the queue's dispatcher.
 */
package unnamed;

import multime.MultiME;

public final class PacketProcessor {
  /**
   * Gives access to the session (queue.client) and to the outgoing connection (queue.dispatcher)
   * used by every send.
   */
  private TaskQueue queue;
  /**
   * Name recorded for the last contact that was not offline in a channel 3 subtype 12 packet while
   * notifications were enabled. The next such packet is compared against it.
   */
  private String lastContact = null;

  static {
    MultiME.classLoaded("by");
  }

  public PacketProcessor(TaskQueue queue) {
  	this.queue = queue;
  }
  
  
  /**
   * Sends through the queue's dispatcher, so that field must be set before any reply path runs.
   */
  private void send(Packet packet) {
    queue.dispatcher.send(packet);
  }
  
  public final void handlePacket(Packet packet) {
  	String name;
  	int offset;
  	byte[] bytes;
  	
  	// ErrorPacket is tested before ReplyPacket and Packet, so an error is never decoded as data.
  	// sneakyThrow lets a checked Throwable escape undeclared.
  	if(packet instanceof ErrorPacket) {
      throw sneakyThrow(((ErrorPacket)packet).getError());
    }
    
    else if(packet instanceof ReplyPacket) {
    	
    	ReplyPacket info = (ReplyPacket)packet;
    	
      switch(info.getReplyType()) {
      	case 66:
  				// Type 66 is answered with a TimedMessage tagged 62 that carries the client's id
  				// and two empty byte arrays.
  				send(new TimedMessage(queue.client.getId(), 62, new byte[0], new byte[0]));
  				break;
  				
      	case 65:
      		bytes = info.getPayload();
      		// The fixed header is 14 bytes: a 32-bit sender number at 0, date fields at 4 to 9, a
      		// type word at 10 and a text length word at 12. Shorter payloads are dropped.
      		if(bytes.length < 14) {
      			break;
      		}
      		
      		// The sender identity is the decimal text of the 32-bit number; for example, a value
      		// of 123456 becomes "123456".
      		name = String.valueOf(Config.readInt32(bytes, 0, false));

    			offset = Config.readWord(bytes, 12, false);
    			// The text starts at 14, so a length of 5 needs at least 19 bytes.
    			if(bytes.length < 14 + offset) {
    				return;
    			}
    			
    			String msg = StringUtil.readString(bytes, 14, offset);
    			if(StringUtil.isEmpty(msg)) {
    				return;
    			}
    			
    			// A word at 4 and single bytes at 6 to 9 build a date, and a fixed 4 * 3600 is
    			// added to the converted timestamp.
    			long timestamp = Config.toTimestamp(Config.makeDate(
						Config.readWord(bytes, 4, false),
						Config.readByte(bytes, 6),
						Config.readByte(bytes, 7),
						Config.readByte(bytes, 8),
						Config.readByte(bytes, 9)
					)) + 4 * 3600L;
					
					// Only types 1 and 4 produce a message; any other type is dropped silently.
					int type = Config.readWord(bytes, 10, false);
					
					if(1 == type) {
						// plain text
						postMessage(name, msg, timestamp);
						return;
					}
					
					if(4 == type) {
	    			String text;
	    			String url;
	    			// Char 0xFE splits type 4 text. For example, "hi" + 0xFE + "abc" gives text
	    			// "hi" and URL "abc".
	    			int index = msg.indexOf((char)0xfe);
	
	    			if(-1 == index) {
	    				// single "main field"
	    				text = msg;
	    				url = "";
	    			} else {
	    				text = msg.substring(0, index);
	    				url = msg.substring(index + 1);
	    			}
	    			postMessage(name, composeBody(text, url), timestamp);
	    			return;
	    		}
	    		
    			return;
      }
  		return;
    }
    
    else if(packet instanceof Packet) {
      
      // From here, dispatch is by channel (3, 4 or 19) and then by subtype. Unlisted combinations
      // do nothing.
      int family = packet.getChannel();
      int subtype = packet.getType();
      
      if(3 == family) {
      	if(11 == subtype) {
      		
      		// Presence update. It reads the identity and a TLV list, collects the status word,
      		// extra bytes, short capabilities, addresses, version and status text, and applies
      		// them only to a known contact.
      		byte[] internalAddress = new byte[4];
      		byte[] externalAddress = new byte[4];
      		int protocolVersion = 0;
      		byte[] extra = new byte[0];
      		byte[] capabilities = null;
      		String statusText = null;
      		
      		bytes = packet.getPayload();
      		offset = 0;
      		
      		// The identity is a length-prefixed string at 0. Offset then skips the length byte,
      		// the string and two more bytes; for example, length 6 puts the TLV count at 9 and the
      		// first TLV at 11.
      		int length = Config.readByte(bytes, offset);
      		String identity = StringUtil.readString(bytes, offset + 1, length);
      		int userStatus = 0;
      		offset += length + 3;
      		
      		int index;
      		int count = Config.readShort(bytes, offset);
      		offset += 2;
  
  				for(index = 0; index < count; index++) {
  					int key = Config.readShort(bytes, offset);
  					// readTlv returns the value of the entry at offset, and the key is read
  					// separately. The header is 4 bytes, as the advance at the end of the loop
  					// assumes.
  					byte[] value = Config.readTlv(bytes, offset);
  
  					// Key 6 holds a 32-bit word. Its low 16 bits go to ClientDetector and its high
  					// 16 bits become statusFlags.
  					if(6 == key)
  						userStatus = (int)Config.readDword(value, 0);
  					
  					else if(13 == key)
  						extra = value;
  					
  					else if(25 == key)
  						capabilities = value;
  					
  					// 地址
  					else if(10 == key)
  						System.arraycopy(value, 0, externalAddress, 0, 4);
  
  					else if(12 == key) {
  						// Only the first 4 bytes and the short at 9 (protocolVersion) are kept;
  						// the other reads here do not change any state.
  						System.arraycopy(value, 0, internalAddress, 0, 4);
  						Config.readDword(value, 4);
  						Config.readByte(value, 8);
  						protocolVersion = Config.readShort(value, 9);
  						Config.readDword(value, 11);
  						Config.readDword(value, 23);
  						Config.readDword(value, 27);
  						Config.readDword(value, 31);
  					}
  
  					else if(3 == key)
  						Config.toTimestamp(Config.decodeDate(value));
  
  					else if(4 == key)
  						Config.decodeDate(value);
  
  					else if(15 == key)
  						Config.decodeDate(value);
  
  					else if(29 == key) {
  						int len;
  						// Sub-entries have a type short at i, a length byte at i+3 and data from
  						// i+4. A type 2 entry with non-zero length carries its own length short at
  						// i+4 and text from i+6.
  						for(int i = 0; i < value.length; i += len + 4) {
  							int type = Config.readShort(value, i);
  							if(0 != (len = Config.readByte(value, i + 3)) && 2 == type)
  								statusText = StringUtil.readString(value, i + 6, Config.readShort(value, i + 4));
  						}
  					}
  					
  					// Moves past this TLV. The loop runs count times whatever the payload length.
  					offset += 4 + value.length;
  				}
  				Contact client;
  				// Unknown identities are ignored, and nothing parsed above is stored for them.
  				if(null != (client = (Contact)queue.client.findContact(identity))) {
  					int statusFlags = userStatus >> 16 & 0xFFFF;
  					client.setClientInfo(ClientDetector.detect(userStatus & 0xFFFF, extra));
  					
  					if(!StringUtil.isEmpty(statusText = StringUtil.normalize(statusText))) {
  						client.setStatusText(statusText);
  					}
  					
  					CapabilitySet caps = client.getCapabilities();
  					// NONE is replaced by a fresh set before the clear below, so NONE itself is
  					// never cleared.
  					if(CapabilitySet.NONE == caps) {
  						client.setCapabilities(caps = new CapabilitySet());
  					}

  					caps.clear();
  					ProtocolInfo status = client.protocolInfo;
  					// A new ProtocolInfo is only stored on the contact at the end, after the
  					// capabilities are set.
  					if(null == status) {
  						status = new ProtocolInfo();
  					}
  					status.update(statusFlags, extra);
  					
  					if(null != capabilities) {
  						int count2 = 0;
  						// Capabilities come as 2-byte pairs, and only pairs whose first byte is 19
  						// are counted.
  						for(int i = 0; i < capabilities.length; i+=2) {
  							if(19 == capabilities[i]){
  								count2++;
  							}
  						}
  						
  						if(count2 != 0) {
  							// each short capability expands to a 16 byte GUID
  							byte[] tmp = new byte[(count2 << 4) + (null == extra ? 0 : extra.length)];
  							int i = 0;
  							
  							if(null != extra) {
  								System.arraycopy(extra, 0, tmp, 0, extra.length);
  								i = extra.length;
  							}
  							
  							byte[] guid = Guid.BASE.getBytes();
  							for(int j = 0; j < capabilities.length; j+=2) {
  								if(19 == capabilities[j]) {
  									// Each expanded entry is Guid.BASE's bytes with the two bytes
  									// at offset 2 overwritten by the pair itself.
  									System.arraycopy(guid, 0, tmp, i, guid.length);
  									System.arraycopy(capabilities, j, tmp, i + 2, 2);
  									i += 16;
  								}
  							}
  							extra = tmp;
  						}
  					}
  					// caps gets extra even when no pairs matched; in that case extra is the key 13
  					// value or the empty default.
  					caps.set(extra, protocolVersion);
  					client.protocolInfo = status;
  					WindowList.refresh(client);
  				}
  				return;
      
      	} else if(12 == subtype) {
      		
  				byte[] buff = packet.getPayload();
  				// Identity is a length-prefixed string at 0.
  				name = StringUtil.readString(buff, 1, Config.readByte(buff, 0));
  				Contact client;
  
  				if(null != (client = (Contact)queue.client.findContact(name))) {
  					boolean on = !client.isOffline();
  					// With notifications on and the contact not offline, a name matching the one
  					// recorded last triggers an "X4" report. The name is then recorded.
  					if(queue.client.isNotifyEnabled() && on) {
  						if(client.getName() == lastContact) {
  							Notifier.report(client.getSession(), lastContact, "X4");
  						}
  						lastContact = client.getName();
  					}

  					if(on) {
  						// Only contacts not already offline are reset and redrawn.
  						client.resetStatus();
  						WindowList.refresh(client);
  					}
  				}
  				
  				return;
  				
      	} else if(31 == subtype) {
  				// Subtype 31 only raises a "Verification" report for the session.
  				Notifier.report(queue.client, "1", "Verification");
  				return;
      	} 
      } else if(4 == family) {
      	if(11 == subtype) {
      		bytes = packet.getPayload();
      		// The identity length byte at 10 shifts every later field. For example, length 9 puts
      		// the type word at 67, the text length at 73 and the text at 75, and needs at least 75
      		// bytes.
      		if(bytes.length >= 66 + (offset = Config.readByte(bytes, 10))) {
      			int messageType = Config.readWord(bytes, 58 + offset, false);
      			int msgLength = Config.readWord(bytes, 64 + offset, false);
      			String identity = StringUtil.readString(bytes, 11, offset);
      			
      			// Types 1000 to 1004 set a known contact's status text. Type 26 passes the offset
      			// just after the text to parseEntry.
      			if(1000 <= messageType && messageType <= 1004) {
      				Contact client;
      				if(null != (client = (Contact)queue.client.findContact(identity))) {
      					client.setStatusText(StringUtil.readString(bytes, 66 + offset, msgLength));
      				}
      				return;
      			} else if(26 == messageType) {
      				parseEntry(bytes, 66 + offset + msgLength);
      			}
      		} 
      		return;
      	
      	} else if(7 == subtype) {
      		try {
      			// Any exception while decoding is dropped here, so it never leaves handlePacket.
      			processResponse(packet.getPayload());
      		} catch(java.lang.Exception e) {
      		}
      	
      	} else if(20 == subtype) {
      		bytes = packet.getPayload();
      		// Typing flag: status 2 turns it on and any other value turns it off. It is applied
      		// only while Settings.getInt(88) is positive.
      		name = StringUtil.readString(bytes, 11, offset = Config.readByte(bytes, 10));
      		int status = Config.readShort(bytes, offset + 11);
  
  				if(Settings.getInt(88) > 0) {
  					queue.client.setTyping(name, 2 == status);
  				}
  				return;
      	}
      
      } else if(19 == family) {
      	if(28 == subtype) {
      		bytes = packet.getPayload();
      		// Channel 19 payloads start with a length-prefixed identity at 0. Subtype 28 only adds
      		// a kind 1 notice with no text.
      		String identity = StringUtil.readString(bytes, 1, offset = Config.readByte(bytes, 0));
      		Message notice = new Message(queue.client, 1, identity, null);
  				queue.client.addNotice(notice);
  				return;
      	
      	} else if(21 == subtype) {
  				bytes = packet.getPayload();
  				String identity = StringUtil.readString(bytes, 1, offset = Config.readByte(bytes, 0));
  
  				// Skipping the length byte makes offset point at the text length short, with the
  				// text at offset + 2. For example, identity length 5 puts the short at 6 and the
  				// text from 8.
  				offset++;
  				String message = StringUtil.readString(bytes, offset + 2, Config.readShort(bytes, offset));

  				// Marks the sender authorized and adds a kind 7 notice with the text.
  				queue.client.setAuthorized(identity, true);
  				queue.client.addNotice(new Message(queue.client, 7, identity, message));
  				return;
      	
      	} else if(25 == subtype) {
      		bytes = packet.getPayload();
      		
      		String identity = StringUtil.readString(bytes, 1, offset = Config.readByte(bytes, 0));
      		offset++;
  
  				String message = StringUtil.readString(bytes, offset + 2, Config.readShort(bytes, offset));
  
  				// Adds a kind 3 notice with the text, without changing authorization.
  				queue.client.addNotice(new Message(queue.client, 3, identity, message));
  				return;
      	
      	} else if(27 == subtype) {
      		bytes = packet.getPayload();
  
  				String identity = StringUtil.readString(bytes, 1, offset = Config.readByte(bytes, 0));
  				offset++;
  
  				// A mode byte follows the identity. Mode 1 authorizes the sender without a notice;
  				// any other value adds a kind 2 notice.
  				int mode = Config.readByte(bytes, offset++);
  				boolean action = 1 == mode;
  				String message = null;
  				// If reading the text fails, message stays null and the notice carries null.
  				try {
  					message = StringUtil.readString(bytes, offset + 2, Config.readShort(bytes, offset));
  				} catch(java.lang.Exception e) {
  				}
  
  				if(action) {
  					queue.client.setAuthorized(identity, true);
  				} else {
  					queue.client.addNotice(new Message(queue.client, 2, identity, message));
  				}
  				return;
      	}
      }
    }
  }
  
  /**
   * Both parts are sanitized. With an empty URL only the text is returned; otherwise a localized
   * "url" label, the URL and a newline come before the text.
   */
  private static String composeBody(String text, String url) {
  	url = StringUtil.sanitize(url);
  	text = StringUtil.sanitize(text);
  	if(StringUtil.isEmpty(url)) {
  		return text;
  	}
  	return new StringBuffer().append(Strings.get("url")).append(": ")
  		.append(url).append("\n").append(text).toString();
	}
  
  /**
   * Text starting with "<HTML>" has its tags stripped and br tags turned into newlines, then goes
   * through Config.unescape; other text is only sanitized and normalized. The Event gets the
   * current time, not a time from the packet.
   */
  private void postHtmlMessage(String identity, String msg) {
  	if(StringUtil.isEmpty(msg)) {
  		return;
  	}

  	// Simplified HTML to text conversion
  	
  	String html = msg;
  	if(msg.startsWith("<HTML>")) {
  		StringBuffer out = new StringBuffer();
  		boolean inTag = false;
  		
  		for(int i = 0; i < html.length(); i++) {
  			char tag = html.charAt(i);
  			if(inTag) {
  				if('>' == tag) {
  					inTag = false;
  				}
  			} else if('<' == tag) {
  				inTag = true;
  				// Only the first letters of the tag are checked, so both <br/> and <BR> give a
  				// newline.
  				if(html.startsWith("br", i + 1) || html.startsWith("BR", i + 1)) {
  					out.append("\n");
  				}
  			} else {
  				out.append(tag);
  			}
  		}
  		html = Config.unescape(out.toString());
  	}
  	
  	if(StringUtil.isEmpty(html = StringUtil.normalize(StringUtil.sanitize(html)))) {
  		return;
  	}

  	queue.client.addMessage(new Event(identity, queue.client, Config.currentTime(false), html, false));
  }
  
  
  /**
   * Emptiness is checked before and after cleaning, so text that cleans down to nothing is
   * dropped. Unlike postHtmlMessage, it keeps the given timestamp and passes true as the last
   * Event argument.
   */
  private void postMessage(String identity, String msg, long timestamp) {
  	if(StringUtil.isEmpty(msg)) {
  		return;
  	}
  	
  	if(StringUtil.isEmpty(msg = StringUtil.normalize(StringUtil.sanitize(msg)))) {
  		return;
  	}
  	
  	queue.client.addMessage(new Event(identity, queue.client, timestamp, msg, true));
  }
  
	/**
	 * Reply layout: the first 10 bytes of the original payload, the sender, the int 3, and then
	 * either the first 51 bytes of ext with a short 1 and a zero byte, or the shorts 261 and 257
	 * when ext is null.
	 */
	private void sendReply(byte[] orig, String sn, byte[] ext) {
		Config reply = new Config();
  	reply.writeBytes(orig, 0, 10);
  	reply.writeString(sn);
  	reply.writeInt(3);
  	
  	if(null != ext) {
  		reply.writeBytes(ext, 0, 51);
  		reply.writeShort(1);
  		reply.writeByte(0);
  	} else {
  		reply.writeShort(261);
  		reply.writeShort(257);
  	}
  	send(new Packet(4, 11, reply.toBytes()));
	}
    
  
  /**
   * Reads the channel short at 8 and a length-prefixed identity at 10, skips a counted TLV list,
   * then scans for the first TLV of type 2 or 5. If the payload ends first, nothing happens;
   * otherwise content holds that TLV's value.
   */
  private void processResponse(byte[] buff) {
  	int channel = Config.readShort(buff, 8);
  	int offset = Config.readByte(buff, 10);
  	String identity = StringUtil.readString(buff, 11, offset);
  
  	byte[] content;
  	int entryType;
  	
  	// Offset becomes 11 + length + 2; for example, identity length 6 puts the count short at 19.
  	offset += 13;
  	int count = Config.readShort(buff, offset);
  	offset += 2;
  
  	for(int i = 0; i < count; i++) {
  	  content = Config.readTlv(buff, offset);
  		offset += 4 + content.length;
  	}
  	
  	while(true) {
  		// Stops once fewer than 4 bytes remain for a TLV header.
  		if(offset + 4 > buff.length) {
  			return;
  		}
  		content = Config.readTlv(buff, offset);
  		entryType = Config.readShort(buff, offset);
  		offset += 4 + content.length;
  		
  		if(2 == entryType || 5 == entryType) {
  			break;
  		}
  	}
  	
  	int i = 0;
  	int type;
  	
  	if(1 == channel) {
  		
  		// IM消息
  		
  		byte[] field = null;
  		// Channel 1 keeps the last sub-TLV of type 257. Its first short selects charset 2 when it
  		// equals 2 and 4 otherwise, and the text starts 4 bytes in.
  		while(i < content.length) {
  			byte[] chunk = Config.readTlv(content, i);
  			type = Config.readShort(content, i);
  			i += 4 + chunk.length;
  			
  			switch(type) {
  			case 257:
  				field = chunk;
  				break;
  			}
  		}
  		
  		if(null != field) {
  			byte charset = 2 == Config.readShort(field, 0) ? (byte)2 : (byte)4;
  			postHtmlMessage(identity, StringUtil.decode(field, 4, field.length - 4, charset));
  			sendReply(buff, identity, null);
  		}
  		return;
  		
  	} else if(2 == channel) {
  		
  		// Channel 2 content must start with a zero short. Then 2 + 8 + 16 bytes are skipped before
  		// the sub-TLVs.
  		if(0 != Config.readShort(content, 0)) {
  			return;
  		}
  		i += 2;
  		i += 8;
  		i += 16;
  		
  		byte[] ext = null;
  		byte[] chunk;
  		// The do-while reads at least one sub-TLV, and the last one of type 10001 becomes ext.
  		do {
  			chunk = Config.readTlv(content, i);
  			int extType;
  			
  			if(10001 == (extType = Config.readShort(content, i))) {
  				ext = chunk;
  			}
  		} while((i += 4 + chunk.length) < content.length);
  		
  		if(null == ext) {
  			return;
  		}
  		
  		offset = 0;
  		
  		// Skips two length-prefixed blocks. For example, lengths 27 and 14 put the type word at 2
  		// + 27 + 2 + 14 = 45.
  		offset += 2 + Config.readWord(ext, offset, false);
  		offset += 2 + Config.readWord(ext, offset, false);
  		
  		type = Config.readWord(ext, offset, false);
  		offset += 2;
  		
  		// Only types 1, 4, 26 and 1000 to 1004 go on.
  		if(1 != type && 4 != type && 26 != type && (type < 1000 || type > 1004)) {
  			return;
  		}

  		offset += 2;
  		offset += 2;
  		
  		int infoLength = Config.readWord(ext, offset, false);
  		offset += 2;
  		
  		// A body that would run past the end of ext drops the message.
  		if(infoLength < 0 || offset + infoLength > ext.length) {
  			return;
  		}
  		
  		byte[] body = new byte[infoLength];
  		System.arraycopy(ext, offset, body, 0, infoLength);
  		offset += infoLength;
  		
  		if(1 != type && 4 != type) {
  			if(26 == type) {
  				
  				parseEntry(ext, offset);
  			
  				// pluginStart marks the block echoed later: a word, 16 bytes, a word, a 4-byte
  				// name length, the name, 19 bytes, a 4-byte text length and the text. That is 24 +
  				// nameLength + 19 + 4 + textLength bytes, as written below.
  				int pluginStart = offset;
  				offset += 2 + 16 + 2;
  				
  				int pluginNameLength = (int)Config.readInt32(ext, offset, false);
  				offset += 4;
  				
  				String pluginName = StringUtil.readString(ext, offset, pluginNameLength);
  				offset += pluginNameLength;
  				offset += 19;
  				
  				// Message text
  				int messageLength = (int)Config.readInt32(ext, offset, false);
  				offset += 4;
  				String message = StringUtil.readString(ext, offset, messageLength);
  				
  				// Only this plugin name yields a message and an echo; other names are dropped.
  				if("Send Web Page Address (URL)".equals(pluginName)) {
  					
  					int separatorIndex = message.indexOf(254);
  					String text;
  					String url;
  					
  					if(-1 == separatorIndex) {
  						// single "main field"
  						text = message;
  						url = "";
  					} else {
  						text = message.substring(0, separatorIndex);
  						url = message.substring(separatorIndex + 1);
  					}
  					
  					postHtmlMessage(identity, composeBody(text, url));
  					
  					// Echo the plugin header back to the sender
  					Config odc = new Config();
  					odc.writeBytes(buff, 0, 10);
  					odc.writeString(identity);
  					odc.writeInt(3);
  					odc.writeBytes(ext, 0, 51);
  					odc.writeShort(1);
  					odc.writeByte(0);
  					
  					odc.writeBytes(ext, pluginStart, 24 + pluginNameLength + 19 + 4 + messageLength);
  					send(new Packet(4, 11, odc.toBytes()));
  					
  				}
  				return;
  			}
  			
  			// Types 1000 to 1004 are reported with "Z4". Only a known, authorized contact is then
  			// answered with the local name.
  			if(1000 <= type && type <= 1004) {
  				Notifier.report(queue.client, identity, "Z4");

  				Contact contact;
  				if(null == (contact = (Contact)queue.client.findContact(identity))) {
  					return;
  				}
  				if(!contact.isAuthorized()) {
  					return;
  				}

  				String name;
  				// With no nick the name is empty. Otherwise nick and last name are joined by a
  				// space and trimmed; for example, "Ann" and "Lee" give "Ann Lee".
  				if(StringUtil.isEmpty(name = queue.client.profile.nick)) {
  					name = "";
  				} else {
  					name = new StringBuffer().append(name).append(" ").append(queue.client.profile.lastName).toString().trim();
  				}

  				byte[] name_b;
					name_b = StringUtil.encodeBytes(name, false);

  				Config odc = new Config();
  				odc.writeBytes(buff, 0, 10);
  				odc.writeString(identity);

  				odc.writeInt(3);
  				// ext bytes 2 and 3 are not copied. The int 2048 is written between the two copied
  				// ranges, which end at byte 51.
  				odc.writeBytes(ext, 0, 2);
  				odc.writeInt(2048);
  				odc.writeBytes(ext, 4, 47);
  				
  				// The length counts the trailing zero byte written after the name.
  				odc.writeShort(name_b.length + 1);
  				odc.writeBytes(name_b);
  				odc.writeByte(0);
  				send(new Packet(4, 11, odc.toBytes()));
  			}
  			return;
  		}
  		
  		// Types 1 and 4 with an empty body produce nothing and send no reply.
  		if(0 == body.length) {
  			return;
  		}
  		
  		if(1 == type || 4 == type) {
  			offset += 8;
  		}
  		
  		int charset = 3;
  		
  		int capabilityLength;
  		// A 4-byte length of exactly 38 followed by this GUID text selects charset 1; otherwise
  		// charset 3 is used. The charset only affects the split decode below.
  		if(ext.length >= offset + 4 && (capabilityLength = (int)Config.readInt32(ext, offset, false)) == 38) {
  			String capability = StringUtil.readString(ext, offset + 4, capabilityLength);
  			if("{0946134E-4C7F-11D1-8222-444553540000}".equals(capability)) {
  				charset = 1;
  			}
  		}
  		
  		// Type 4 splits the body at the first 0xFE byte. Without one, the whole body goes through
  		// decodeAll and the charset is not used.
  		if(1 != type) {
  			
  			int separatorIndex = -1;
  			for(i = 0; i < body.length; i++) {
  				if((byte)0xfe == body[i]) {
  					separatorIndex = i;
  					break;
  				}
  			}
  			
  			String text;
  			String url = "";
  			
  			if(-1 == separatorIndex) {
  				// single "main field"
  				text = StringUtil.decodeAll(body);
  			} else {
  				text = StringUtil.decode(body, 0, separatorIndex, (byte)charset);
  				url = StringUtil.decode(body, separatorIndex + 1, body.length - separatorIndex - 1, (byte)charset);
  			}
  			
  			postHtmlMessage(identity, composeBody(text, url));
  			
  		} else {
  			
  			postHtmlMessage(identity, StringUtil.decodeAll(body));
  			
  		}
  		// Acknowledged with the ext form of sendReply, for types 1 and 4 alike.
  		sendReply(buff, identity, ext);
  		
  		return;
  		
  	} else if(4 == channel) {
  		
  		// Channel 4 reads a type word at 4, which must be 1 (plain) or 4 (text and URL split at
  		// char 254). The text length word is at 6 and the text at 8.
  		if((type = Config.readWord(content, 4, false)) != 1 && type != 4) {
  			return;
  		}
  		
  		String msg = StringUtil.readString(content, 8, Config.readWord(content, 6, false));
  		
  		if(1 == type) {
  			postHtmlMessage(identity, msg);
  			return;
  		}
  		
  		if(4 == type) {
  			int separatorIndex = msg.indexOf(254);
  			String text = msg;
  			String url = "";
  			
  			if(-1 != separatorIndex) {
  				text = msg.substring(0, separatorIndex);
  				url = msg.substring(separatorIndex + 1);
  			}
  			postHtmlMessage(identity, composeBody(text, url));
  		}
  	}
  }

  
  private ChatEntry parseEntry(byte[] buff, int offset) {
  	Config.readWord(buff, offset, false);
  	offset += 2;
  	offset += 16;
  	Config.readWord(buff, offset, false);
  	Session session = queue.client;
  	return null;
  }
  
	/**
	 * Repeats the class-load report made by the static initializer.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("by");
	}

	public static void staticSuperCleaningRoutine() {
	}
  
  // Throws the given throwable without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
  	throw (T) thrown;
  }
  
}
