/*
 * Represents one XML element as a tree node with a name, its own copy of an attribute map,
 * optional inner text and an ordered list of child nodes. Package-private methods build the tree
 * and public getters read it, while toString writes the node and its whole subtree back out as
 * markup.
 */
package com.velnodex.android.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlNode
{
  private ArrayList<XmlNode> mChildren = new ArrayList<XmlNode>();
  private String mName;
  private HashMap<String, String> mAttributes;
  private String mText;

  XmlNode(final String name, final HashMap<String, String> attributes)
  {
    mName = name;
    // The map is copied, so later changes to the caller's map do not reach the node; a null map
    // throws here.
    mAttributes = new HashMap<String, String>(attributes);
  }

  void addChild(final XmlNode child)
  {
    mChildren.add(child);
  }

  public List<XmlNode> getChildren()
  {
    return Collections.unmodifiableList(mChildren);
  }

  public Map<String, String> getAttributes()
  {
    return mAttributes;
  }

  public String getAttribute(final String name)
  {
    return mAttributes.get(name);
  }

  public String getName()
  {
    return mName;
  }
  
  public String getInnerText()
  {
    return mText;
  }
  
  void setInnerText(final String innerText)
  {
    mText = innerText;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();

    sb.append('<');
    sb.append(mName);

    // Attributes come out in HashMap iteration order, not in the order they were added.
    for (final Map.Entry<String, String> entry : mAttributes.entrySet())
    {
      sb.append(attributeToString(entry.getKey(), entry.getValue()));
    }

    // With no children and no text the node closes itself, as in <a x="1"/>; otherwise any text
    // comes before all the children, followed by the closing tag.
    if ((mChildren.size() == 0) && (mText == null))
    {
      sb.append("/>");
    }
    else
    {
      sb.append(">");
      if(mText != null)
      {
        sb.append(mText);
      }

      for (final XmlNode child : mChildren)
      {
        sb.append(child.toString());
      }

      sb.append("</");
      sb.append(mName);
      sb.append('>');
    }

    return sb.toString();
  }

  private String attributeToString(final String name, final String value)
  {
    final StringBuilder sb = new StringBuilder();

    sb.append(' ');
    sb.append(name);
    sb.append("=\"");
    sb.append(value);
    sb.append('"');

    return sb.toString();
  }

}
