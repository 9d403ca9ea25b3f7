/*
 * Builds and maintains a Swing tree that shows a module's or repository's properties, grouped
 * under slash-separated section paths. initTree must run first: it creates the root, the model and
 * the JTree inside a scroll pane. createTree then refills that same model, using setSectionNode
 * and addSectionNode to find or create the section branch for each property. Clicking a property
 * leaf passes its descriptor and value to PropertyDialog.updateProperty, stores the result back in
 * the node and repaints it. PropRenderer sets each row's colour and tooltip from the property's
 * dynamic flag, and PropNode is the user object of every tree node.
 */
package com.caltarex.mgmt.gui;

import com.caltarex.mgmt.bos.PropDesc;
import com.caltarex.mgmt.bos.PropValue;
import com.caltarex.mgmt.manager.Manager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class PropertyList {
    private JTree tree;
    private DefaultTreeModel treeModel;
    private DefaultMutableTreeNode rootNode;

    /**
     * Taken from Gui when the list is constructed; createTree uses it to list property descriptors
     * and fetch their values.
     */
    private Manager manager = Gui.getManager();

    PropertyList() {
    }

    /**
     * creates the property list interface
     */
    JScrollPane initTree() {
        rootNode = new DefaultMutableTreeNode(new PropNode());
        // With asksAllowsChildren set to true, the model decides leaf status from allowsChildren
        // rather than from child count, so section nodes always render as folders and property
        // nodes render as leaves once createTree calls setAllowsChildren(false).
        treeModel = new DefaultTreeModel(rootNode, true);

        tree = new JTree(treeModel);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setShowsRootHandles(true);
        tree.putClientProperty("JTree.lineStyle", "Angled");
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
                // The selection is cleared at once so that clicking the same leaf again fires a
                // new event; the clear itself fires valueChanged with no selection, and the null
                // check stops that call.
                tree.clearSelection();
                // node.isLeaf counts children, so an empty root also passes this test;
                // handleTreeSelection then rejects it by its ROOT type.
                if (node == null || !node.isLeaf())
                    return;
                handleTreeSelection(node);
            }
        });
        tree.setCellRenderer(new PropRenderer());
        // JTree rows show the renderer's tooltips only after the tree is registered with the
        // shared ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(tree);

        JScrollPane treePane = new JScrollPane(tree);
        treePane.setPreferredSize(new Dimension(400, 200));
        treePane.setMinimumSize(new Dimension(400, 200));
        return treePane;
    }

    /**
     * handles a tree selection. Opens the PropertyDialog if the selected property can be modified
     */
    private void handleTreeSelection(DefaultMutableTreeNode node) {
        // Without valid access, clicks are ignored and the stored value is left untouched.
        if (!Gui.isAccessValid())
            return;

        PropNode pn = (PropNode)node.getUserObject();
        if (pn.getType() != PropNode.PROPERTY)
            return;

        // The returned value replaces the one held in the node, and nodeChanged repaints the row
        // so that toString shows the new value.
        PropValue pv = PropertyDialog.updateProperty(pn.getDesc(), pn.getValue());
        pn.setValue(pv);
        treeModel.nodeChanged(node);
    }

    /**
     * fills the tree with the properties of a module or repository
     * @param module the module
     * @param repository the repository (or null for a module)
     * @param level the desire property level
     */
    boolean createTree(String module, String repository, int level) {
        // The old contents are cleared and the view reloaded before fetching, so a failed fetch
        // leaves an empty tree and a false result.
        rootNode.removeAllChildren();
        treeModel.reload(rootNode);

        Vector names = new Vector();
        try {
            // A null repository lists the module's public properties; otherwise the module's
            // private descriptors are listed, with their values read for that repository.
            if (repository == null) {
                Iterator props = manager.getPublicProperties(module).iterator();
                while (props.hasNext()) {
                    PropDesc prop = (PropDesc)props.next();
                    // Only properties whose level is at or below the requested one are kept; for
                    // example, level 1 keeps levels 0 and 1 and drops level 2.
                    if (level < prop.getLevel())
                        continue;
                    PropValue pv = manager.getPublicPropertyValue(module, prop.getName());
                    PropNode pn = new PropNode(prop, pv);
                    names.add(pn);
                }
            } else {
                Iterator props = manager.getPrivateProperties(module).iterator();
                while (props.hasNext()) {
                    PropDesc prop = (PropDesc)props.next();
                    if (level < prop.getLevel())
                        continue;
                    PropValue pv = manager.getPrivatePropertyValue(module, repository, prop.getName());
                    PropNode pn = new PropNode(prop, pv);
                    names.add(pn);
                }
            }
        } catch (Exception ex) {
            // Any failure aborts the whole listing, and nothing already collected is shown,
            // because insertion happens only after both loops finish.
            ex.printStackTrace();
            return false;
        }

        // The section cache is reset so that each rebuild resolves paths from the root; a section
        // of "/" matches the reset value and goes straight under the root.
        currentSection = "/";
        currentSectionNode = rootNode;
        // Properties are inserted in fetch order, and consecutive properties in the same section
        // reuse the cached node; for example, sections "a/b", "a/b", "c" trigger only two path
        // lookups.
        for (int i = 0; i < names.size(); i++) {
            PropNode props = (PropNode)names.elementAt(i);
            String pname = props.getDesc().getSection();
            setSectionNode(pname);
            DefaultMutableTreeNode pn = new DefaultMutableTreeNode(props);
            pn.setAllowsChildren(false);
            treeModel.insertNodeInto(pn, currentSectionNode, currentSectionNode.getChildCount());
        }
        return true;
    }

    /**
     * Cache of the last resolved section path and its node, valid only while createTree's
     * insertion loop runs.
     */
    private String currentSection;
    private DefaultMutableTreeNode currentSectionNode;

    private void setSectionNode(String section) {
        if (section.equals(currentSection))
            return;

        // Walks the tokens from the root, creating missing levels; for example, "net/proxy"
        // resolves root, then net, then proxy. StringTokenizer skips empty tokens, so "/a//b/"
        // reaches the same node as "a/b", even though the cache compares raw strings.
        StringTokenizer st = new StringTokenizer(section, "/");
        DefaultMutableTreeNode node = rootNode;
        while (st.hasMoreTokens()) {
            node = addSectionNode(node, st.nextToken());
        }
        currentSection = section;
        currentSectionNode = node;
    }

    /**
     * adds a section node to the tree
     */
    private DefaultMutableTreeNode addSectionNode(DefaultMutableTreeNode node, String section) {
        // Linear search among the children for a SECTION node with exactly the same name; property
        // siblings are skipped by the type check.
        Enumeration children = node.children();
        while (children.hasMoreElements()) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)children.nextElement();
            PropNode cn = (PropNode)child.getUserObject();
            if (cn.getType() == PropNode.SECTION && cn.getSection().equals(section))
                return child;
        }

        // New sections are appended last, so sections and properties appear in the order they were
        // first met.
        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(new PropNode(section));
        treeModel.insertNodeInto(newNode, node, node.getChildCount());
        return newNode;
    }

    /**
     * handles the tree nodes display in the JTree component
     */
    private class PropRenderer extends DefaultTreeCellRenderer {

        private Icon leafIcon;

        public PropRenderer() {
            // The leaf icon supplied by the look and feel when the renderer is built.
            leafIcon = getLeafIcon();
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
                int row, boolean hasFocus) {
            // set the proper icon
            DefaultMutableTreeNode tnode = (DefaultMutableTreeNode)value;
            PropNode pnode = (PropNode)tnode.getUserObject();
            setLeafIcon(leafIcon);
            // The root and section rows get no tooltip and black text.
            switch (pnode.getType()) {
                case PropNode.ROOT:
                case PropNode.SECTION:
                    setToolTipText(null);
                    setTextNonSelectionColor(Color.black);
                    break;
                default:
                    // The dynamic flag is an int: 1 gives green text, 0 gives blue, and any other
                    // value gives black, each with its own tooltip.
                    if (pnode.getDesc().isDynamic() == 1) {
                        this.setTextNonSelectionColor(Color.green);
                        setToolTipText("Click to update the value of this property");
                    } else if (pnode.getDesc().isDynamic() == 0) {
                        this.setTextNonSelectionColor(Color.blue);
                        setToolTipText("A modification of this property will only take effect when the application is restarted");
                    } else {
                        this.setTextNonSelectionColor(Color.black);
                        setToolTipText("A modification of this property will take effect immediately or when the application is restarted");
                    }
                    break;
            }

            // The superclass is called after the colour is set because it takes the unselected
            // foreground from textNonSelectionColor, and it also fills in the text and icon.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            return this;
        }
    }

    /**
     * a class for a tree node. There are 3 types of nodes : ROOT, SECTIONS and PROPERTIES
     */
    private class PropNode {
        /**
         * Node kinds stored in type; each constructor fixes one of them.
         */
        private static final int ROOT = 0;
        private static final int SECTION = 1;
        private static final int PROPERTY = 2;

        // default constructor for the root node
        PropNode() {
            type = ROOT;
        }

        // section constructor
        PropNode(String section) {
            type = SECTION;
            this.section = section;
        }

        // property constructor
        PropNode(PropDesc desc, PropValue value) {
            type = PROPERTY;
            this.desc = desc;
            this.value = value;
        }

        private int type;

        private int getType() {
            return type;
        }

        private String section = null;

        private String getSection() {
            return section;
        }

        private PropDesc desc = null;;

        private PropDesc getDesc() {
            return desc;
        }

        private PropValue value = null;;

        private PropValue getValue() {
            return value;
        }

        private void setValue(PropValue value) {
            this.value = value;
        }

        /**
         * Gives the text the renderer displays for a row. Descriptor types 8 and 9 show only a
         * title and a data label; every other property shows its value.
         */
        public String toString() {
            if (type == ROOT)
                return "Properties";
            else if (type == SECTION)
                return section;
            else if (desc.getType() == 8)
                return desc.getTitle() + " (File data)";
            else if (desc.getType() == 9)
                return desc.getTitle() + " (Table data)";

            // The value's content is cast to String; for example, title "Port" with value "8080"
            // gives "Port (8080)".
            return desc.getTitle() + " (" + (String)value.getValue() + ")";
        }
    }
}
