/*
 * Declares an empty package-private class, XmlHandler, which has no members.
 */
package com.mitavia.icemengine.model.storage;

class XmlHandler
{
}
