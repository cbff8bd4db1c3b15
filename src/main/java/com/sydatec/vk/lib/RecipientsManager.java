package com.sydatec.vk.lib;

import com.sydatec.vk.interfaces.Recipient;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-process message bus. Every registered recipient gets every message, on the sender's
 * thread, and filters by id itself. A recipient is held once however often it registers, and
 * may unregister while a message is being delivered.
 */
public class RecipientsManager {
	private static RecipientsManager instance;
	private final CopyOnWriteArrayList<Recipient> recipients = new CopyOnWriteArrayList<Recipient>();

	public static synchronized RecipientsManager getInstance() {
		if (instance == null)
			instance = new RecipientsManager();
		return instance;
	}

	public void RegisterRecipient(Recipient r) {
		recipients.addIfAbsent(r);
	}

	public void UnRegisterRecipient(Recipient r) {
		recipients.remove(r);
	}

	public void SendToRecipient(int id, Object payload) {
		for (Recipient r : recipients)
			r.send(id, payload);
	}
}
