/*
 * Wires the CRUD layer into the Arachne page framework at startup. run() installs the CRUD context
 * and interceptor, a service enhancer, a selectable-data provider, an HTML component decorator,
 * view component mappings and the Unique validator. The enhancer is the main path: for each class
 * that implements Crud it reuses or creates a PageClass and calls initServices. initServices walks
 * the Crud sub-interfaces the class implements and registers one PageMethod per CRUD operation,
 * each with its HTTP verb, result type and URL template under the class's base URL. Services
 * already named on the PageClass are left alone, and named properties of the crud class are added
 * to PageConfig's ignore list.
 */
package net.galnenia.crud.arachne;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.arachne.DefaultPageValidator;
import net.galnenia.arachne.HttpMethod;
import net.galnenia.arachne.PageClass;
import net.galnenia.arachne.PageConfig;
import net.galnenia.arachne.PageMethod;
import net.galnenia.arachne.RequestContext;
import net.galnenia.arachne.ResultType;
import net.galnenia.arachne.ServiceEnhancer;
import net.galnenia.arachne.ServiceParser;
import net.galnenia.arachne.ValidateType;
import net.galnenia.arachne.components.PageComponent;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.TypeValue;
import net.galnenia.commons.validate.BaseValidatorParser;
import net.galnenia.commons.validate.MethodBeanValidator;
import net.galnenia.commons.validate.ValidatorParser;
import net.galnenia.crud.Crud;
import net.galnenia.crud.CrudConfig;
import net.galnenia.crud.CrudUtils;
import net.galnenia.crud.DeletableCrud;
import net.galnenia.crud.DisplayCrud;
import net.galnenia.crud.EditableCrud;
import net.galnenia.crud.EntityBaseCrud;
import net.galnenia.crud.EntityCrud;
import net.galnenia.crud.EntityDisplayCrud;
import net.galnenia.crud.EntityStatCrud;
import net.galnenia.crud.EntityTreeCrud;
import net.galnenia.crud.EntityTreeStatCrud;
import net.galnenia.crud.KeyBaseCrud;
import net.galnenia.crud.ListCrud;
import net.galnenia.crud.ListEditableCrud;
import net.galnenia.crud.NormalCrud;
import net.galnenia.crud.NormalQueryCrud;
import net.galnenia.crud.SearchTreeCrud;
import net.galnenia.crud.TreeCrud;
import net.galnenia.crud.TreeListCrud;
import net.galnenia.crud.annotation.Unique;
import net.galnenia.crud.view.ListView;
import net.galnenia.crud.view.PanelView;
import net.galnenia.crud.view.TableView;
import net.galnenia.crud.view.TreeTableView;
import net.galnenia.crud.view.TreeView;
import net.galnenia.crud.view.chart.ChartView;
import net.galnenia.crud.view.components.SelectableComponent;
import net.galnenia.crud.view.components.SelectableProvider;
import net.galnenia.crud.view.html.HtmlComponentDecorator;
import net.galnenia.crud.view.html.ValueComponentHtmlUI;

/**
 * Keeps no fields; all its effects are registrations on the static PageConfig, PageClass,
 * CrudConfig, SelectableComponent and ValueComponentHtmlUI settings.
 */
public class ArachneCrudInit implements Runnable {

	@Override
	public void run() {
		CrudConfig.setContext(new ArachneCrudContext());
		PageConfig.addInterceptor(CrudInterceptor.getInstance());
		// The enhancer claims only Crud implementations and returns null for any other type.
		PageClass.addEnhancer(new ServiceEnhancer() {

			@Override
			public PageClass enhance(PageClass info, Class type, ServiceParser parser) throws Exception {
				if (Crud.class.isAssignableFrom(type)) {
					// A null info means nothing has been built for the type yet, so a new
					// PageClass is created to receive the generated services; a non-null info is
					// extended in place and keeps the methods it already has.
					if (info == null) {
						info = new PageClass(type);
					}
					//初始化服务
					initServices(type, info, parser);
				} else {
					return null;
				}
				return info;
			}
		});

		//使用Arachne获取字段可选数据
		SelectableComponent.setSelectableProvider(new SelectableProvider() {

			@Override
			public Object get(String expression, Object obj) throws Exception {
				// Options for a selectable field are looked up in the current request's
				// RequestContext by expression; the obj argument is not used.
				return RequestContext.getContext().getSeletable(expression);
			}
		});

		//注册自定义组件标签
		ValueComponentHtmlUI.setDecorator(new HtmlComponentDecorator() {

			@Override
			public void decorateField(String tagName, String name, TypeValue typeValue, Map<String, String> map) throws Exception {
				// The raw Map cast only changes the generic type, so the same String-to-String
				// attribute map reaches PageConfig.decorateField.
				PageConfig.decorateField(tagName, name, typeValue, (Map) map);//处理普通组件映射
			}

			@Override
			public void decorateMenu(String tagName, String name, Object menuComponent, Map<String, String> map) throws Exception {
				PageComponent component;
				// A menu object that is already a PageComponent is reused and given the field name
				// as its expression; anything else is turned into a component by PageConfig, and
				// if that yields null nothing is written.
				if (menuComponent instanceof PageComponent) {
					component = (PageComponent) menuComponent;
					component.setExpression(name);
				} else {
					component = PageConfig.createComponent(menuComponent, name);//处理选择类组件
				}
				if (component != null) {
					RequestContext context = RequestContext.getContext();
					//一个组件标签只加一次
					if (context.getAttribute(name + "$component$created") == null) {
						context.setAttribute(name + "$component$created", "");
						Map<String, Object> selectableMap = new HashMap<String, Object>();
						// The component is rendered as a span whose id is the field name, with
						// component:init set to false in its attribute map.
						selectableMap.put("component:init", "false");
						selectableMap.put("id", name);
						String html = component.createHtml("span", selectableMap);
						// A null HTML result writes nothing, but the marker stays set, so later
						// tags with that name still skip it.
						if (html != null) {
							context.getForwardContext().write(html);
						}
					}
				}
			}
		});

		//添加组件映射
		PageConfig.addComponent(CrudTreeTable.class, TreeTableView.class);
		// Six pairings in all, each linking a Crud component class to the view class of the
		// matching kind.
		PageConfig.addComponent(CrudTree.class, TreeView.class);
		PageConfig.addComponent(CrudTable.class, TableView.class);
		PageConfig.addComponent(CrudList.class, ListView.class);
		PageConfig.addComponent(CrudChart.class, ChartView.class);
		PageConfig.addComponent(CrudPanel.class, PanelView.class);

		//关联唯一性校验注解
		if (PageConfig.getValidator() instanceof DefaultPageValidator) {
			try {
				// Unique is wired in only when the validator is a DefaultPageValidator and its
				// parser is a BaseValidatorParser; with any other validator or parser the
				// annotation gets no validator from here.
				ValidatorParser parser = ((DefaultPageValidator) PageConfig.getValidator()).getValidation().getParser();
				if (parser instanceof BaseValidatorParser) {
					((BaseValidatorParser) parser).addValidator(Unique.class, AjaxUniqueValidator.class);
				}
			} catch (Exception ex) {
				// A failure while reaching the parser is logged and not rethrown, so run() still
				// completes and Unique simply has no AjaxUniqueValidator.
				ExceptionUtils.logException(ex);
			}
		}
	}

	//初始化各种CRUD对应的服务
	protected void initServices(Class<? extends Crud> crudType, PageClass info, ServiceParser parser) throws Exception {
		// initServices registers the CRUD services for crudType on info, and the parser must init
		// each PageMethod before it is added. path is the base URL every generated service hangs
		// off; when the PageClass has none, the class default is computed and stored back on info.
		String path = info.getUrl();
		if (path == null) {
			path = PageClass.getDefaultUrl(crudType);
			info.setUrl(path);
		}
		//不需要的直接忽略
		PageConfig.addIgnore(crudType, "action");
		// Each addIgnore excludes a named property of crudType; ignores are added per interface,
		// so a class gets the union of those for every Crud sub-interface it implements.
		PageConfig.addIgnore(crudType, "view");
		// The types a crud is declared with (java.lang.Class values) are not page data.
		PageConfig.addIgnore(crudType, "recordType");
		PageConfig.addIgnore(crudType, "keyType");
		PageConfig.addIgnore(crudType, "entityType");

		//所有Crud都有的服务
		if (info.getMethod("forward") == null) {
			// Every service follows the same steps: skip if info already has a method of that
			// name, wrap the reflected method with verb and result type, add its URL template,
			// init it through the parser, then add it to info. Placeholder indexes follow argument
			// positions, so with path /user, GET /user/forward/edit passes edit to
			// forward(String).
			PageMethod method = new PageMethod(crudType.getMethod("forward", String.class), HttpMethod.get, ResultType.page);
			method.addUrl(path + "/forward/{$0}");
			parser.init(method);
			info.addMethod(method);
		}

		//列表查询带分页的
		if (ListCrud.class.isAssignableFrom(crudType)) {
			PageConfig.addIgnore(crudType, "list");
			PageConfig.addIgnore(crudType, "index$");
			PageConfig.addIgnore(crudType, "pageCount");
			PageConfig.addIgnore(crudType, "totalCount");

			if (info.getMethod("showList") == null) {
				// showList and loadPage share the bare base path and both use GET; they differ
				// only in result type, a page versus an object.
				PageMethod method = new PageMethod(crudType.getMethod("showList", Integer.class), HttpMethod.get, ResultType.page);
				method.addUrl(path);
				parser.init(method);
				info.addMethod(method);
			}

			if (info.getMethod("loadPage") == null) {
				PageMethod method = new PageMethod(crudType.getMethod("loadPage", Integer.class), HttpMethod.get, ResultType.object);
				method.addUrl(path);
				parser.init(method);
				info.addMethod(method);
			}

			if (info.getMethod("loadAll") == null) {
				PageMethod method = new PageMethod(crudType.getMethod("loadAll"), HttpMethod.get, ResultType.object);
				// Suffix URLs: with path /user, loadAll answers /user.all, loadAllWithView
				// /user.allWithView and loadCount /user.count.
				method.addUrl(path + ".all");
				parser.init(method);
				info.addMethod(method);
			}

			if (info.getMethod("loadAllWithView") == null) {
				PageMethod method = new PageMethod(crudType.getMethod("loadAllWithView"), HttpMethod.get, ResultType.object);
				method.addUrl(path + ".allWithView");
				parser.init(method);
				info.addMethod(method);
			}

			if (info.getMethod("loadCount") == null) {
				PageMethod method = new PageMethod(crudType.getMethod("loadCount"), HttpMethod.get, ResultType.object);
				method.addUrl(path + ".count");
				parser.init(method);
				info.addMethod(method);
			}

			if (info.getMethod("exp") == null) {
				// exp returns a file, and its String argument is taken from the path segment after
				// /export/.
				PageMethod method = new PageMethod(crudType.getMethod("exp", String.class), HttpMethod.get, ResultType.file);
				method.addUrl(path + "/export/{$0}");
				parser.init(method);
				info.addMethod(method);
			}

			//Crud是否可直接添加
			if (ListEditableCrud.class.isAssignableFrom(crudType)) {
				//添加空对象
				if (info.getMethod("add") == null) {
					// add(String) opens a page at path.new; its String argument has no placeholder
					// in the URL.
					PageMethod method = new PageMethod(crudType.getMethod("add", String.class), HttpMethod.get, ResultType.page);
					method.addUrl(path + ".new");
					parser.init(method);
					info.addMethod(method);
				}

				//普通Crud
				if (NormalCrud.class.isAssignableFrom(crudType)) {
					//显示排序页面
					if (info.getMethod("showSortList") == null) {
						// showSortList (GET) and, for EntityCrud, sort (POST) share the .sort URL
						// with different verbs.
						PageMethod method = new PageMethod(crudType.getMethod("showSortList", String.class), HttpMethod.get, ResultType.page);
						method.addUrl(path + ".sort");
						parser.init(method);
						info.addMethod(method);
					}

					//保存实体
					if (info.getMethod("saveEntity") == null) {
						Method m;
						try {
							// Tries saveEntity with the crud's concrete entity type first; when
							// the class only has the generic method, erasure leaves Object as the
							// parameter type, so the (Object, boolean) signature is looked up
							// instead. Every key-typed lookup below uses the same fallback.
							m = crudType.getMethod("saveEntity", CrudUtils.getEntityType((Class) crudType), boolean.class);
						} catch (NoSuchMethodException e) {
							m = crudType.getMethod("saveEntity", Object.class, boolean.class);
						}
						PageMethod method = new PageMethod(m, HttpMethod.post, ResultType.object, null, null);
						// Automatic validation is set on each save-style POST here: saveEntity,
						// save and the tree saveEntity.
						method.setValidateType(ValidateType.auto);
						method.addUrl(path + ".save");
						parser.init(method);
						info.addMethod(method);
					}

					//显示上传数据页面
					if (info.getMethod("showImp") == null) {
						// showImp (GET) and the EntityCrud imp service (POST) share path.imp.
						PageMethod method = new PageMethod(crudType.getMethod("showImp"), HttpMethod.get, ResultType.page);
						method.addUrl(path + ".imp");
						parser.init(method);
						info.addMethod(method);
					}
				}
			}

			//树形列表分批加载子节点
			if (TreeListCrud.class.isAssignableFrom(crudType)) {
				if (info.getMethod("loadChildren") == null) {
					// TreeListCrud gets loadChildren with a String parent argument; because
					// TreeCrud below skips a name already present, a type implementing both keeps
					// this String version.
					PageMethod method = new PageMethod(crudType.getMethod("loadChildren", String.class), HttpMethod.get, ResultType.object);
					method.addUrl(path + "/{$0}/children");
					parser.init(method);
					info.addMethod(method);
				}
			}

			if (EntityStatCrud.class.isAssignableFrom(crudType)) {
				// total is ignored only for stat cruds that are also list cruds, since this check
				// sits inside the ListCrud branch.
				PageConfig.addIgnore(crudType, "total");
			}
		}

		//Key获取对象
		if (KeyBaseCrud.class.isAssignableFrom(crudType)) {
			// The key type is resolved once and reused by every key-based lookup and URL below.
			Class keyType = CrudUtils.getKeyType((Class) crudType);

			//显示详情页面
			if (DisplayCrud.class.isAssignableFrom(crudType)) {
				//显示框，显示前预处理
				if (info.getMethod("show") == null) {
					Method m;
					try {
						m = crudType.getMethod("show", keyType, String.class);
					} catch (NoSuchMethodException ex) {
						m = crudType.getMethod("show", Object.class, String.class);
					}
					PageMethod method = new PageMethod(m, HttpMethod.get, ResultType.page);
					// A base-type key fits in one path segment, e.g. /user/42; any other key type
					// is spelled out as a query string of its writable properties.
					if (DataConvert.isBaseType(keyType)) {
						method.addUrl(path + "/{$0}");
					} else {
						//key是对象的需要根据Key属性生成url
						StringBuilder url = new StringBuilder();
						boolean first = true;
						// A key class with writable properties orgId and code yields
						// path.get?orgId={$0.orgId}&code={$0.code}, each value read from that
						// property of argument 0; the first flag keeps & off the front. Read-only
						// properties are left out, and a key with none writable leaves only
						// path.get?.
						for (PropertyInfo property : BeanUtils.getProperties(keyType, null)) {
							if (property.isWritable()) {
								if (first) {
									first = false;
								} else {
									url.append("&");
								}
								url.append(property.getName()).append("={$0.").append(property.getName()).append("}");
							}
						}
						method.addUrl(path + ".get?" + url);
					}
					parser.init(method);
					info.addMethod(method);
				}

				//加载对象
				if (info.getMethod("load") == null) {
					Method m;
					try {
						m = crudType.getMethod("load", keyType);
					} catch (NoSuchMethodException ex) {
						m = crudType.getMethod("load", Object.class);
					}
					PageMethod method = new PageMethod(m, HttpMethod.get, ResultType.object);
					if (DataConvert.isBaseType(keyType)) {
						method.addUrl(path + "/{$0}");
					} else {
						//key是对象的需要根据Key属性生成url
						StringBuilder url = new StringBuilder(path + ".get?");
						boolean first = true;
						for (PropertyInfo property : BeanUtils.getProperties(keyType, null)) {
							if (property.isWritable()) {
								if (first) {
									first = false;
								} else {
									url.append("&");
								}
								url.append(property.getName()).append("={$0.").append(property.getName()).append("}");
							}
						}
						method.addUrl(url.toString());
					}
					parser.init(method);
					info.addMethod(method);
				}

				//导出实体
				if (EntityDisplayCrud.class.isAssignableFrom(crudType)) {
					//强制要求加载字段不能被更改
					PageConfig.addIgnore(crudType, "forceLoads");
					//排序不能被更改
					PageConfig.addIgnore(crudType, "orderBys");

					if (info.getMethod("exportEntity") == null) {
						Method m;
						try {
							m = crudType.getMethod("exportEntity", keyType, String.class);
						} catch (NoSuchMethodException ex) {
							m = crudType.getMethod("exportEntity", Object.class, String.class);
						}
						PageMethod method = new PageMethod(m, HttpMethod.get, ResultType.file);
						if (DataConvert.isBaseType(keyType)) {
							// exportEntity takes the key as {$0} and its String argument as {$1},
							// so /user/42/export/x passes 42 and x.
							method.addUrl(path + "/{$0}/export/{$1}");
						} else {
							//key是对象的需要根据Key属性生成url
							StringBuilder url = new StringBuilder();
							boolean first = true;
							for (PropertyInfo property : BeanUtils.getProperties(keyType, null)) {
								if (property.isWritable()) {
									if (first) {
										first = false;
									} else {
										url.append("&");
									}
									url.append(property.getName()).append("={$0.").append(property.getName()).append("}");
								}
							}
							// For object keys the second argument stays in the path and the key
							// goes in the query string built above.
							method.addUrl(path + "/{$1}/.export?" + url);
						}
						parser.init(method);
						info.addMethod(method);
					}
				}

				//普通查询
				if (NormalQueryCrud.class.isAssignableFrom(crudType)) {
					if (info.getMethod("exportEntitys") == null) {
						// exportEntitys is found by its String signature alone, with no key-typed
						// fallback, and answers path/export/entitys/{$0}.
						Method m = crudType.getMethod("exportEntitys", String.class);
						PageMethod method = new PageMethod(m, HttpMethod.get, ResultType.file);
						method.addUrl(path + "/export/entitys/{$0}");
						parser.init(method);
						info.addMethod(method);
					}
				}

				//可编辑crud
				if (EditableCrud.class.isAssignableFrom(crudType)) {
					//保存
					if (info.getMethod("save") == null) {
						// save takes no arguments and is posted to the bare base path, which
						// several GET services here also use.
						PageMethod method = new PageMethod(crudType.getMethod("save"), HttpMethod.post, ResultType.object, null, null);
						method.setValidateType(ValidateType.auto);
						method.addUrl(path);
						parser.init(method);
						info.addMethod(method);
					}

					//普通实体crud
					if (EntityCrud.class.isAssignableFrom(crudType)) {
						//忽略的字段
						PageConfig.addIgnore(crudType, "deleteTagField");
						PageConfig.addIgnore(crudType, "orderField");
						PageConfig.addIgnore(crudType, "orderFieldLength");
						PageConfig.addIgnore(crudType, "imp");
						//拖动排序
						if (info.getMethod("sort") == null) {
							Method m;
							try {
								// BeanUtils.getArrayType turns the key type into its array type
								// for the batch sort; Object[] is the erased fallback.
								m = crudType.getMethod("sort", BeanUtils.getArrayType(keyType));
							} catch (NoSuchMethodException ex) {
								m = crudType.getMethod("sort", Object[].class);
							}
							PageMethod method = new PageMethod(m, HttpMethod.post, ResultType.object);
							method.addUrl(path + ".sort");
							parser.init(method);
							info.addMethod(method);
						}
						//添加复制服务，复制，返回编辑页面
						if (info.getMethod("duplicate") == null) {
							Method m;
							try {
								m = crudType.getMethod("duplicate", keyType, String.class);
							} catch (NoSuchMethodException ex) {
								m = crudType.getMethod("duplicate", Object.class, String.class);
							}
							PageMethod method = new PageMethod(m, HttpMethod.get, ResultType.page);
							if (DataConvert.isBaseType(keyType)) {
								// duplicate follows the show scheme with a .duplicate suffix, e.g.
								// /user/42.duplicate for a base-type key, or path.duplicate? plus
								// the property query string.
								method.addUrl(path + "/{$0}.duplicate");
							} else {
								StringBuilder url = new StringBuilder();
								boolean first = true;
								for (PropertyInfo property : BeanUtils.getProperties(keyType, null)) {
									if (property.isWritable()) {
										if (first) {
											first = false;
										} else {
											url.append("&");
										}
										url.append(property.getName()).append("={$0.").append(property.getName()).append("}");
									}
								}
								method.addUrl(path + ".duplicate?" + url);
							}
							parser.init(method);
							info.addMethod(method);
						}
						//上传数据
						if (info.getMethod("imp") == null) {
							// imp is looked up with no arguments and posted to path.imp.
							PageMethod method = new PageMethod(crudType.getMethod("imp"), HttpMethod.post, ResultType.object);
							method.addUrl(path + ".imp");
							parser.init(method);
							info.addMethod(method);
						}
					}

					//自动添加保存前后校验
					if (PageConfig.getValidator() instanceof DefaultPageValidator) {
						((DefaultPageValidator) PageConfig.getValidator()).getValidation().addBeanValidator(crudType, new MethodBeanValidator(crudType.getMethod("check"), "save"));
					}
				}
			}

			//可删除的crud
			if (DeletableCrud.class.isAssignableFrom(crudType)) {
				//删除
				if (info.getMethod("remove") == null) {
					Method m;
					try {
						m = crudType.getMethod("remove", keyType);
					} catch (NoSuchMethodException ex) {
						m = crudType.getMethod("remove", Object.class);
					}
					PageMethod method = new PageMethod(m, HttpMethod.post, ResultType.object);
					// Base-type keys are removed by POST to path/{$0}.remove, e.g.
					// /user/42.remove; object keys use path.remove? plus the property query
					// string.
					if (DataConvert.isBaseType(keyType)) {
						method.addUrl(path + "/{$0}.remove");
					} else {
						//key是对象的需要根据Key属性生成url
						StringBuilder url = new StringBuilder(path + ".remove?");
						boolean first = true;
						for (PropertyInfo property : BeanUtils.getProperties(keyType, null)) {
							if (property.isWritable()) {
								if (first) {
									first = false;
								} else {
									url.append("&");
								}
								url.append(property.getName()).append("={$0.").append(property.getName()).append("}");
							}
						}
						method.addUrl(url.toString());
					}
					parser.init(method);
					info.addMethod(method);
				}

				//删除多个
				if (info.getMethod("removeAll") == null) {
					Method m;
					try {
						// removeAll posts an array of keys to path.delete, using the same
						// array-type lookup and fallback as sort.
						m = crudType.getMethod("removeAll", BeanUtils.getArrayType(keyType));
					} catch (NoSuchMethodException ex) {
						m = crudType.getMethod("removeAll", Object[].class);
					}
					PageMethod method = new PageMethod(m, HttpMethod.post, ResultType.object);
					method.addUrl(path + ".delete");
					parser.init(method);
					info.addMethod(method);
				}
			}

			// Tree cruds are handled after the list branch, so a name the list branch already
			// registered (exp, add, saveEntity, showImp, loadChildren) is not replaced by the tree
			// version.
			if (TreeCrud.class.isAssignableFrom(crudType)) {
				//排除属性
				PageConfig.addIgnore(crudType, "parentKey");
				PageConfig.addIgnore(crudType, "root");
				//显示页面
				if (info.getMethod("showTree") == null) {
					// showTree, like showList, uses the bare base path with GET.
					PageMethod method = new PageMethod(crudType.getMethod("showTree"), HttpMethod.get, ResultType.page);
					method.addUrl(path);
					parser.init(method);
					info.addMethod(method);
				}

				//加载子节点
				if (info.getMethod("loadChildren") == null) {
					Method m;
					try {
						m = crudType.getMethod("loadChildren", keyType);
					} catch (NoSuchMethodException ex) {
						m = crudType.getMethod("loadChildren", Object.class);
					}
					PageMethod method = new PageMethod(m, HttpMethod.get, ResultType.object);
					// The parent key arrives as {$0}, e.g. /dept/7/children, the same URL the
					// TreeListCrud loadChildren uses.
					method.addUrl(path + "/{$0}/children");
					parser.init(method);
					info.addMethod(method);
				}

				//导出实体
				if (info.getMethod("exp") == null) {
					PageMethod method = new PageMethod(crudType.getMethod("exp", String.class), HttpMethod.get, ResultType.file);
					method.addUrl(path + "/export/{$0}");
					parser.init(method);
					info.addMethod(method);
				}

				//可编辑树Crud
				if (EntityTreeCrud.class.isAssignableFrom(crudType)) {
					//添加空的节点
					if (info.getMethod("add") == null) {
						Method m;
						try {
							// Tree add takes the parent key as {$0} in path/{$0}.add, plus a
							// String argument with no placeholder.
							m = crudType.getMethod("add", keyType, String.class);
						} catch (NoSuchMethodException ex) {
							m = crudType.getMethod("add", Object.class, String.class);
						}
						PageMethod method = new PageMethod(m, HttpMethod.get, ResultType.page);
						method.addUrl(path + "/{$0}.add");
						parser.init(method);
						info.addMethod(method);
					}

					//添加保存
					if (info.getMethod("saveEntity") == null) {
						Method m;
						try {
							// Tree saveEntity adds a third, key-typed parameter after the entity
							// and boolean; the fallback erases both entity and key to Object.
							m = crudType.getMethod("saveEntity", CrudUtils.getEntityType((Class) crudType), boolean.class, keyType);
						} catch (NoSuchMethodException e) {
							m = crudType.getMethod("saveEntity", Object.class, boolean.class, Object.class);
						}
						PageMethod method = new PageMethod(m, HttpMethod.post, ResultType.object, null, null);
						method.setValidateType(ValidateType.auto);
						method.addUrl(path + ".save");
						parser.init(method);
						info.addMethod(method);
					}

					//移动
					if (info.getMethod("move") == null) {
						Method m;
						try {
							m = crudType.getMethod("move", keyType, keyType);
						} catch (NoSuchMethodException ex) {
							m = crudType.getMethod("move", Object.class, Object.class);
						}
						PageMethod method = new PageMethod(m, HttpMethod.post, ResultType.object);
						// move takes two keys from the path, so /dept/7/move/3 passes 7 and 3 in
						// that order.
						method.addUrl(path + "/{$0}/move/{$1}");
						parser.init(method);
						info.addMethod(method);
					}

					//复制对象
					if (info.getMethod("copy") == null) {
						Method m;
						try {
							m = crudType.getMethod("copy", keyType, keyType);
						} catch (NoSuchMethodException ex) {
							m = crudType.getMethod("copy", Object.class, Object.class);
						}
						PageMethod method = new PageMethod(m, HttpMethod.post, ResultType.object);
						// copy gets two URLs: the two-key form and path/{$0}.copy, which supplies
						// only the first argument.
						method.addUrl(path + "/{$0}/copy/{$1}");
						method.addUrl(path + "/{$0}.copy");
						parser.init(method);
						info.addMethod(method);
					}

					//克隆用于复制的对象
					if (info.getMethod("cloneForCopy") == null) {
						Method m;
						try {
							m = crudType.getMethod("cloneForCopy", keyType);
						} catch (NoSuchMethodException ex) {
							m = crudType.getMethod("cloneForCopy", Object.class);
						}
						PageMethod method = new PageMethod(m, HttpMethod.get, ResultType.object);
						method.addUrl(path + "/{$0}.clone");
						// cloneForCopy is the only service here marked with setSerializeAll(true).
						method.setSerializeAll(true);
						parser.init(method);
						info.addMethod(method);
					}

					//打开上传数据页面
					if (info.getMethod("showImp") == null) {
						Method m;
						try {
							m = crudType.getMethod("showImp", keyType);
						} catch (NoSuchMethodException e) {
							m = crudType.getMethod("showImp", Object.class);
						}
						PageMethod method = new PageMethod(m, HttpMethod.get, ResultType.page);
						// Tree showImp takes a key in the path, unlike the list showImp, which has
						// no arguments.
						method.addUrl(path + "/{$0}/imp");
						parser.init(method);
						info.addMethod(method);
					}
				}

				//统计树添加属性
				if (EntityTreeStatCrud.class.isAssignableFrom(crudType)) {
					//忽略
					PageConfig.addIgnore(crudType, "keys");
					PageConfig.addIgnore(crudType, "key");
				}

				if (SearchTreeCrud.class.isAssignableFrom(crudType)) {
					//忽略
					PageConfig.addIgnore(crudType, "searchText");

					// The text query parameter fills the String argument, e.g.
					// path/search?text=abc passes abc.
					PageMethod method = new PageMethod(crudType.getMethod("searchByText", String.class), HttpMethod.get, ResultType.object);
					method.addUrl(path + "/search?text={$0}");
					parser.init(method);
					info.addMethod(method);
				}
			}
		}

		// EntityBaseCrud is checked on its own, outside the key branch, so these ignores apply
		// whether or not the class is key-based.
		if (EntityBaseCrud.class.isAssignableFrom(crudType)) {
			PageConfig.addIgnore(crudType, "entityName");
			PageConfig.addIgnore(crudType, "metaCondition");
			PageConfig.addIgnore(crudType, "alias");
			PageConfig.addIgnore(crudType, "joins");
		}
	}
}
