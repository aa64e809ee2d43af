/*
 * Persists a tree's XML text as a JPA entity and keeps a derived list of TreeXmlReference rows,
 * one for each distinct definition_id found on task tags in that text, each with its number of
 * occurrences. setXml rebuilds that list whenever the text changes, and setReferences links every
 * reference back to this entity through TreeXmlReference.setTreeXml, which reads the
 * package-private treeXmlReferences field directly. The mapping annotations sit on the getters, so
 * the persistence provider reads and writes through these accessors; the Tree side owns the
 * one-to-one link.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;

@Entity(name="tree_xmls")
@Table(name="tree_xmls")
public class TreeXml extends BaseModel {
    public static final Field CREATED_AT = new Field(
        TreeXml.class, "Created At", Date.class
    );
    public static final Field CREATED_BY = new Field(
        TreeXml.class, "Created By"
    );
    public static final Field ID = new Field(
        TreeXml.class, "Id", Long.class
    );
    public static final Field UPDATED_AT = new Field(
        TreeXml.class, "Updated At", Date.class
    );
    public static final Field UPDATED_BY = new Field(
        TreeXml.class, "Updated By"
    );
    public static final Field XML = new Field(
        TreeXml.class, "Xml"
    );
    
    private Long id;
    private String xml;
    
    Tree tree;
    
    public TreeXml() {}

    public TreeXml(String xml) {
        // Goes through setXml, so the references are derived from the given text at construction.
        this.setXml(xml);
    }
    
    // ----- Column Mappings -----
    @Override @Id
    @SequenceGenerator(name = "tree_xmls_id_seq", sequenceName = "tree_xmls_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "tree_xmls_id_seq")
    @Column(name = "id")
    public Long getId() { return id; }
    @Override
    public void setId(Long id) { this.id = id; }

    @Column(name = "xml")
    @Lob
    public String getXml() { return xml; }
    public void setXml(String xml) {
        // References are rebuilt only when the text really changes and isLoading() is false;
        // StringUtils.equals treats two nulls as equal. In every case the field itself is assigned
        // below.
        if (!StringUtils.equals(this.xml, xml) && !this.isLoading()) {
            // The TreeMap keeps its keys sorted, so the resulting list is in ascending definition
            // id order, the same order getReferences declares with @OrderBy.
            Map<String, TreeXmlReference> treeXmlReferencesMap = new TreeMap<String, TreeXmlReference>();
            // Parse the definitionIds out of the XML and count a reference for each one
            String regex = "<task[^>]*definition_id=[\"'](\\w*)[\"'][^>]*>";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(xml);
            // The quotes may be single or double. Example: task tags with definition_id
            // "system_a", "routine_b" and "system_a" yield two references, routine_b with count 1
            // and system_a with count 2, because a new reference starts at 0 and every match
            // increments it.
            while(matcher.find()) {
                String definitionId = matcher.group(1);
                if (treeXmlReferencesMap.get(definitionId) == null) {
                    TreeXmlReference reference = new TreeXmlReference();
                    reference.setDefinitionId(definitionId);
                    treeXmlReferencesMap.put(definitionId, reference);
                }
                treeXmlReferencesMap.get(definitionId).increment();
            }
            // The map's values are copied into a fresh ArrayList, so setReferences also sets each
            // back reference.
            this.setReferences(new ArrayList(treeXmlReferencesMap.values()));
        }
        this.xml = xml;
    }

    // ----- One-To-One Relationship -----
    /**
     * Gets the parent tree of this XML.
     * @return The parent tree of this XML.
     */
    @OneToOne(
            targetEntity = Tree.class,
            mappedBy = "treeXml",
            cascade = CascadeType.REFRESH,
            fetch = FetchType.EAGER
    )
    public Tree getTree() { return tree; }
    /**
     * Sets the parent tree of this XML.
     * @param value The parent tree.
     */
    public void setTree(Tree value) { tree = value; }
    
    // ----- One-To-Many Relationship -----
    List<TreeXmlReference> treeXmlReferences = new ArrayList<TreeXmlReference>(0);
    /**
     * With cascade ALL and orphanRemoval, new references are saved with this entity and any
     * reference dropped from the list on a rebuild is deleted.
     */
    @OneToMany(
        targetEntity=TreeXmlReference.class,
        mappedBy="treeXml",
        cascade=CascadeType.ALL,
        fetch=FetchType.LAZY,
        orphanRemoval=true
    )
    @OrderBy("definition_id asc")
    public List<TreeXmlReference> getReferences() { return treeXmlReferences; }
    public void setReferences(TreeXmlReference ... treeXmlReferences) {
        // Arrays.asList gives a fixed-size view, so it is copied into a resizable ArrayList before
        // delegating.
        setReferences(new ArrayList(Arrays.asList(treeXmlReferences)));
    }
    public void setReferences(List<TreeXmlReference> treeXmlReferences) {
        // When the current list is a Hibernate collection, its contents are swapped in place,
        // keeping the instance the provider tracks; otherwise the new list simply becomes the
        // field.
        if (treeXmlReferences != this.treeXmlReferences) {
            if (this.isHibernateCollection(this.treeXmlReferences)) {
                this.treeXmlReferences.clear();
                this.treeXmlReferences.addAll(treeXmlReferences);
            } else {
                this.treeXmlReferences = treeXmlReferences;
            }
        }
        // Back references are set only when the argument is not a Hibernate collection; each
        // setTreeXml call also hands this entity's list to addToParent.
        if (this.isNonHibernateCollection(treeXmlReferences)) {
            for (TreeXmlReference treesXmlReference : treeXmlReferences) {
                treesXmlReference.setTreeXml(this);
            }
        }
    }

}
