/*
 * Callback contract through which a caller is asked to remove a document.
 */
package com.sydatec.vk.adapters;

import vk.api.Document;

interface callBackDoc
{	
	public void removeDoc(Document doc);
}
