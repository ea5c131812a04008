package ch.nth.android.apload.common.data.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

/**
 * Describes a post form: fixed id, email, file, message, name, status and web elements that carry
 * only type and mandatory attributes, plus an inline list of generic Field entries. A Field
 * carries key, name, type, login, mandatory, multiple and a list of options. ExtendedField copies
 * a Field's attributes and attaches a typed value, and its equality builds on the equality of
 * Field. Create holds its post entries as lists of Post.Field.
 */
@Element(name = "post")
public class Post
      implements Serializable
{
   /**
    * Has no XML annotation of its own, so the value exists only in memory and is paired with a
    * field descriptor.
    */
   public static class ExtendedField<T> extends Field
         implements Serializable
   {
      private T value;

      /**
       * Copies key, name, type, login and mandatory only. Multiple and options keep their defaults
       * of an empty string and an empty list, so those two take part in equals with those
       * defaults.
       */
      public ExtendedField(Field outerField) {
         this.key = outerField.key;
         this.name = outerField.name;
         this.type = outerField.type;
         this.login = outerField.login;
         this.mandatory = outerField.mandatory;
      }

      /**
       * Runs the copying constructor first, so the value is set on an already populated field.
       */
      public ExtendedField(Field outerField, T value) {
         this(outerField);
         this.value = value;
      }

      /**
       * Because getClass must match, an ExtendedField never equals a plain Field. super.equals
       * then compares the inherited attributes and options, and the values are compared last, with
       * two null values counting as equal.
       */
      @Override
      public boolean equals(Object o) {
         if(this == o) {
            return true;
         }
         if(o == null || getClass() != o.getClass()) {
            return false;
         }
         if(!super.equals(o)) {
            return false;
         }

         ExtendedField<?> that = (ExtendedField<?>) o;

         return !(value != null ? !value.equals(that.value) : that.value != null);
      }

      public T getValue() {
         return value;
      }

      /**
       * Extends the hash of Field with the value hash, or 0 for null, using the usual 31
       * multiplier. Objects that are equal therefore hash alike.
       */
      @Override
      public int hashCode() {
         int result = super.hashCode();
         result = 31 * result + (value != null ? value.hashCode() : 0);
         return result;
      }

      public void setValue(T value) {
         this.value = value;
      }
   }

   /**
    * Generic form field descriptor. Every attribute is optional and defaults to an empty string,
    * so unparsed attributes are never null unless a setter stores null.
    */
   @Element(name = "field", required = false)
   public static class Field
         implements Serializable
   {
      private static final long serialVersionUID = 5565166813491641791L;
      @Attribute(name = "key", required = false)
      public String key = "";
      @Attribute(name = "name", required = false)
      public String name = "";
      @Attribute(name = "type", required = false)
      public String type = "";
      @Attribute(name = "login", required = false)
      public String login = "";
      @Attribute(name = "mandatory", required = false)
      public String mandatory = "";
      @Attribute(name = "multiple", required = false)
      public String multiple = "";
      /**
       * Option elements appear directly under the field without a wrapper element.
       */
      @ElementList(inline = true, required = false)
      public ArrayList<Option> options = new ArrayList<>();
      
      /**
       * Compares all six string attributes and the options list. Null and non-null differ, two
       * nulls match, and subclasses never equal a plain Field because of the getClass check.
       */
      @Override
      public boolean equals(Object o) {
         if(this == o) {
            return true;
         }
         if(o == null || getClass() != o.getClass()) {
            return false;
         }

         Field field = (Field) o;

         if(key != null ? !key.equals(field.key) : field.key != null) {
            return false;
         }
         if(name != null ? !name.equals(field.name) : field.name != null) {
            return false;
         }
         if(type != null ? !type.equals(field.type) : field.type != null) {
            return false;
         }
         if(login != null ? !login.equals(field.login) : field.login != null) {
            return false;
         }
         if(mandatory != null ? !mandatory.equals(field.mandatory) : field.mandatory != null) {
            return false;
         }
         if(options != null ? !options.equals(field.options) : field.options != null) {
            return false;
         }
         return !(multiple != null ? !multiple.equals(field.multiple) : field.multiple != null);
      }

      public String getKey() {
         return key;
      }

      public String getLogin() {
         return login;
      }

      public String getMandatory() {
         return mandatory;
      }

      public String getMultiple() {
         return multiple;
      }

      public String getName() {
         return name;
      }

      public ArrayList<Option> getOptions() {
         return options;
      }

      public String getType() {
         return type;
      }

      /**
       * Hashes the six string attributes but leaves out options. Equal fields still hash alike,
       * since they share all six attributes.
       */
      @Override
      public int hashCode() {
         int result = key != null ? key.hashCode() : 0;
         result = 31 * result + (name != null ? name.hashCode() : 0);
         result = 31 * result + (type != null ? type.hashCode() : 0);
         result = 31 * result + (login != null ? login.hashCode() : 0);
         result = 31 * result + (mandatory != null ? mandatory.hashCode() : 0);
         result = 31 * result + (multiple != null ? multiple.hashCode() : 0);
         return result;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public void setLogin(String login) {
         this.login = login;
      }

      public void setMandatory(String mandatory) {
         this.mandatory = mandatory;
      }

      public void setMultiple(String multiple) {
         this.multiple = multiple;
      }

      public void setName(String name) {
         this.name = name;
      }

      /**
       * Stores the given list itself rather than a copy, unlike FilterItem.setOptions.
       */
      public void setOptions(ArrayList<Option> options) {
         this.options = options;
      }

      public void setType(String type) {
         this.type = type;
      }
   }

   /**
    * Both attributes are required here, so a parsed id element must carry type and mandatory. The
    * Name, Email, Status, Web, File and Message classes below follow the same two-attribute
    * pattern, each bound to its own element name.
    */
   @Element(name = "id")
   public static class Id implements Serializable
   {
      private static final long serialVersionUID = -2678499841127325812L;

      @Attribute(name = "type")
      private String type = "";

      @Attribute(name = "mandatory")
      private String mandatory = "";

      public String getMandatory() {
         return mandatory;
      }

      public String getType() {
         return type;
      }
   }

   @Element(name = "name")
   public static class Name implements Serializable {
      private static final long serialVersionUID = -2678469841127327812L;

      @Attribute(name = "type")
      private String type = "";

      @Attribute(name = "mandatory")
      private String mandatory = "";

      public String getMandatory() {
         return mandatory;
      }

      public String getType() {
         return type;
      }
   }

   @Element(name = "email")
   public static class Email implements Serializable
   {
      private static final long serialVersionUID = -3678460841127325812L;

      @Attribute(name = "type")
      private String type = "";

      @Attribute(name = "mandatory")
      private String mandatory = "";

      public String getMandatory() {
         return mandatory;
      }

      public String getType() {
         return type;
      }
   }

   @Element(name = "status")
   public static class Status implements Serializable
   {
      private static final long serialVersionUID = -2678469811127325812L;

      @Attribute(name = "type")
      private String type = "";

      @Attribute(name = "mandatory")
      private String mandatory = "";

      public String getMandatory() {
         return mandatory;
      }

      public String getType() {
         return type;
      }
   }

   @Element(name = "web")
   public static class Web implements Serializable
   {
      private static final long serialVersionUID = -2678469843127325812L;

      @Attribute(name = "type")
      private String type = "";

      @Attribute(name = "mandatory")
      private String mandatory = "";

      public String getMandatory() {
         return mandatory;
      }

      public String getType() {
         return type;
      }
   }

   @Element(name = "file")
   public static class File implements Serializable
   {
      private static final long serialVersionUID = -2678463841127325812L;

      @Attribute(name = "type")
      private String type = "";

      @Attribute(name = "mandatory")
      private String mandatory = "";

      public String getMandatory() {
         return mandatory;
      }

      public String getType() {
         return type;
      }
   }

   @Element(name = "message")
   public static class Message implements Serializable
   {
      private static final long serialVersionUID = -2678460001127327812L;

      @Attribute(name = "type")
      private String type = "";

      @Attribute(name = "mandatory")
      private String mandatory = "";

      public String getMandatory() {
         return mandatory;
      }

      public String getType() {
         return type;
      }
   }

   private static final long serialVersionUID = -2678469841127325812L;

   /**
    * Each fixed element starts as a fresh instance, so its getter returns a non-null object when
    * the XML omits the element, unless a setter stored null.
    */
   @Element(required = false)
   public Id id = new Id();

   @Element(required = false)
   public Email email = new Email();

   @Element(required = false)
   public File file = new File();

   @Element(required = false)
   public Message message = new Message();

   @Element(required = false)
   public Name name = new Name();

   @Element(required = false)
   public Status status = new Status();

   @Element(required = false)
   public Web web = new Web();

   /**
    * Field entries appear directly under post without a wrapper element. The list starts empty, so
    * getFields is non-null until setFields replaces it.
    */
   @ElementList(inline = true, required = false)
   public List<Field> fields = new ArrayList<>();

   public Post() {
   }

   public Email getEmail() {
      return email;
   }

   public List<Field> getFields() {
      return fields;
   }

   public File getFile() {
      return file;
   }

   public Id getId() {
      return id;
   }

   public Message getMessage() {
      return message;
   }

   public Name getName() {
      return name;
   }

   public Status getStatus() {
      return status;
   }

   public Web getWeb() {
      return web;
   }

   public void setEmail(Email email) {
      this.email = email;
   }

   /**
    * Stores the given list itself, so later changes by the caller show through getFields.
    */
   public void setFields(List<Field> fields) {
      this.fields = fields;
   }

   public void setFile(File file) {
      this.file = file;
   }

   public void setId(Id id) {
      this.id = id;
   }

   public void setMessage(Message message) {
      this.message = message;
   }

   public void setName(Name name) {
      this.name = name;
   }

   public void setStatus(Status status) {
      this.status = status;
   }

   public void setWeb(Web web) {
      this.web = web;
   }
}
