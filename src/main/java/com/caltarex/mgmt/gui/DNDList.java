/*
 * A JList whose entries can be moved by drag and drop, within the list or between such lists,
 * carried as plain text. A drag gesture remembers the selected entry and starts a move with its
 * text. The receiving list inserts a new entry at the drop point, and when the drop succeeds the
 * source list removes the remembered entry. The model must be a DefaultListModel, because the
 * drop, removal and lookup paths cast getModel to it.
 */
package com.caltarex.mgmt.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.DefaultListModel;
import javax.swing.JList;

public class DNDList
	extends JList
	implements DropTargetListener, DragSourceListener, DragGestureListener {
	protected DropTarget dropTarget = null;
	protected DragSource dragSource = null;
	/**
	 * The entry dragged out of this list; dragDropEnd removes exactly this object.
	 */
	protected DNDList.ListElement selected;
	
	public DNDList() {
		dropTarget = new DropTarget(this, this);
		dragSource = new DragSource();
		// Only move actions are recognised, and this list serves as both the gesture listener and
		// the drag source listener.
		dragSource.createDefaultDragGestureRecognizer(
				this,
				DnDConstants.ACTION_MOVE,
				this);
	}
	// DropTargetListener methods
	public void dragEnter(DropTargetDragEvent dtde) {
		dtde.acceptDrag(DnDConstants.ACTION_MOVE);
	}
	// DragGestureListener methods 
	public void dragGestureRecognized(DragGestureEvent dge) {
		selected = (DNDList.ListElement) getSelectedValue();
		// Nothing is dragged when no entry is selected.
		if (selected != null) {
			StringSelection text = new StringSelection(selected.toString());
			dragSource.startDrag(dge, DragSource.DefaultMoveDrop, text, this);
		}
	}
	// DropTargetListener interface methods
	public void drop(DropTargetDropEvent dtde) {
		try {
			Transferable tr = dtde.getTransferable();
			// Only string data is accepted; any other data, or an exception while reading it,
			// falls through to rejectDrop.
			if (tr.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				dtde.acceptDrop(DnDConstants.ACTION_MOVE);
				String text = (String) tr.getTransferData(DataFlavor.stringFlavor);
				// locationToIndex gives the nearest cell, or -1 on an empty list, in which case
				// addElement appends.
				int index = locationToIndex(dtde.getLocation());
				addElement(text, index);
				dtde.getDropTargetContext().dropComplete(true);
				return;
			}
		} catch (Exception e) {
			System.out.println("Drop Exception" + e.getMessage());
		}
		dtde.rejectDrop();
	}
	// DragSourceListener interface methods
	public void dragDropEnd(DragSourceDropEvent dsde) {
		if (dsde.getDropSuccess()) {
			DefaultListModel listmodel = (DefaultListModel) this.getModel();
			// ListElement keeps Object equality, so only the dragged object is removed. The copy
			// inserted by a drop on this same list stays, even though its text is the same.
			listmodel.removeElement(selected);
		}
	}
	/**
	 * Index -1 appends; any other index inserts there and shifts later entries down, e.g. dropping
	 * x on row 1 of [a,b,c] gives [a,x,b,c].
	 */
	public void addElement(String elt, int index) {
		if (index == -1)
			((DefaultListModel) this.getModel()).addElement(new ListElement(elt));
		else
			((DefaultListModel) this.getModel()).add(index, new ListElement(elt));
	}
	/**
	 * Returns null when the index is out of range or the entry is not a ListElement, since any
	 * exception is swallowed.
	 */
	public String getElement(int i) {
		try {
			return ((ListElement) ((DefaultListModel) this.getModel())
				.elementAt(i))
				.toString();
		} catch (Exception e) {
		}
		return null;
	}
	/**
	 * Wraps each entry so that removal after a drag matches by identity; toString supplies the
	 * text shown and transferred.
	 */
	protected class ListElement {
		private String text;
		public ListElement(String text) {
			this.text = text;
		}
		public String toString() {
			return text;
		}
	}
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}
	public void dragExit(DropTargetEvent dte) {
	}
	public void dragOver(DropTargetDragEvent dtde) {
	}
	public void dragEnter(DragSourceDragEvent dsde) {
	}
	public void dragExit(DragSourceEvent dse) {
	}
	public void dragOver(DragSourceDragEvent dsde) {
	}
	public void dropActionChanged(DragSourceDragEvent dsde) {
	}
}
